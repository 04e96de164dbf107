/*
 * Stores whether the user chose to keep the session, as one boolean in a private preferences file.
 * It reads false until setKeepSessionEnabled is called.
 */
package com.example.solarapp.data

import android.content.Context

object SessionPrefs {
    private const val PREFS_NAME = "solar_session_prefs"
    private const val KEY_KEEP_SESSION = "keep_session"

    fun keepSessionEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_KEEP_SESSION, false)

    fun setKeepSessionEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_KEEP_SESSION, enabled)
            .apply()
    }
}
