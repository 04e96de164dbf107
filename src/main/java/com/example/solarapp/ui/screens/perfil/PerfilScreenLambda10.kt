package com.example.solarapp.ui.screens.perfil

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PerfilScreenLambda10(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<Boolean>
) : (Void?) -> Any? {
    /**
     * p1 is Void?, so it can only be null; it goes to perfilAction with the captured states.
     */
    override fun invoke(p1: Void?): Any? {
        return perfilAction(prefs, context, state, state1, state2, state3, state4, p1)
    }
}
