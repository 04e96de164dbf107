/*
 * Holds the Firestore instance, the raw name, the user id, the preferences, the context and the
 * screen's mutable states, and exposes them as a (Void?) -> Any? callback whose call runs
 * saveIdentity.
 */
package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

class PerfilScreenSaveLambda(
    private val firestore: FirebaseFirestore,
    private val nombreRaw: String,
    private val userId: String,
    private val guardandoSnapshot: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val mensaje: MutableState<String>,
    private val avatar: MutableState<String>,
    private val nick: MutableState<String>,
    private val modoIdentidad: MutableState<Boolean>
) : (Void?) -> Any? {
    /**
     * The result argument goes last, after the captured values, and whatever saveIdentity returns
     * is returned as is.
     */
    override fun invoke(result: Void?): Any? {
        return saveIdentity(firestore, nombreRaw, userId, guardandoSnapshot, prefs, context, mensaje, avatar, nick, modoIdentidad, result)
    }
}
