package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PerfilScreenAvatarLambda(
    private val avatar: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val avatarActual: MutableState<String>,
    private val state: MutableState<Boolean>,
    private val mensaje: MutableState<String>,
    private val mostrarPickerAvatar: MutableState<Boolean>
) : (Void?) -> Any? {
    override fun invoke(p1: Void?): Any? {
        // Binds one avatar value to selectAvatar together with its state holders; the Void?
        // argument is always null.
        return selectAvatar(avatar, prefs, context, avatarActual, state, mensaje, mostrarPickerAvatar, p1)
    }
}
