/*
 * Wraps the arguments for selectAvatar in an object of function type (Void?) -> Any?, so the call
 * can be handed over as a one-argument callback.
 */
package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PerfilScreenAvatarLambda(
    private val avatar: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val avatarActual: MutableState<String>,
    private val guardando: MutableState<Boolean>,
    private val mensaje: MutableState<String>,
    private val mostrarPickerAvatar: MutableState<Boolean>
) : (Void?) -> Any? {
    /**
     * Passes every captured value, followed by the incoming result, to selectAvatar and returns
     * its return value unchanged.
     */
    override fun invoke(result: Void?): Any? {
        return selectAvatar(avatar, prefs, context, avatarActual, guardando, mensaje, mostrarPickerAvatar, result)
    }
}
