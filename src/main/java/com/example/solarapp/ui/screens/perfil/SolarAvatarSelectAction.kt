/*
 * Invoking the action reports its avatar to the callback first, then sets the picker flag to
 * false.
 */
package com.example.solarapp.ui.screens.perfil

import androidx.compose.runtime.MutableState

class SolarAvatarSelectAction(
    private val onAvatarSelected: (String) -> Unit,
    private val avatar: String,
    private val openPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onAvatarSelected(avatar)
        openPicker.value = false
    }
}
