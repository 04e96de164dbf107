package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * No-argument callback that runs runDespachoAction with the captured controller, preferences and
 * form states. It passes the MutableState holders rather than their values, so the action sees the
 * field contents at the time it is invoked.
 */
class DespachoActionCallback(
    private val mainState: MutableState<DespachoMainState>,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val controller: NavHostController,
    private val fieldState1: MutableState<String>,
    private val fieldState2: MutableState<String>,
    private val fieldState3: MutableState<String>,
    private val fieldState4: MutableState<String>,
    private val fieldState5: MutableState<String>,
    private val fieldState6: MutableState<String>,
    private val fieldState7: MutableState<String>,
    private val fieldState8: MutableState<String>,
    private val fieldState9: MutableState<String?>,
    private val fieldState10: MutableState<String?>,
    private val fieldState11: MutableState<String?>
) : Function0<Unit> {

    override fun invoke(): Unit {
        // The last three states are nullable and are handed on untouched.
        return runDespachoAction(
            mainState = mainState,
            context = context,
            preferences = preferences,
            controller = controller,
            fieldState1 = fieldState1,
            fieldState2 = fieldState2,
            fieldState3 = fieldState3,
            fieldState4 = fieldState4,
            fieldState5 = fieldState5,
            fieldState6 = fieldState6,
            fieldState7 = fieldState7,
            fieldState8 = fieldState8,
            fieldState9 = fieldState9,
            fieldState10 = fieldState10,
            fieldState11 = fieldState11
        )
    }
}
