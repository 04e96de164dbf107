package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PerfilScreenIdentityLambda(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val guardando: MutableState<Boolean>,
    private val mensaje: MutableState<String>,
    private val avatar: MutableState<String>,
    private val nick: MutableState<String>,
    private val modoIdentidad: MutableState<Boolean>
) : (Void?) -> Any? {
    /**
     * The result is Void?, so it can only be null; it goes to applySavedIdentity with the captured states.
     */
    override fun invoke(result: Void?): Any? {
        return applySavedIdentity(prefs, context, guardando, mensaje, avatar, nick, modoIdentidad, result)
    }
}
