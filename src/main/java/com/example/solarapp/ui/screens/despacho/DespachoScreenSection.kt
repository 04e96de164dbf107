/*
 * Shows the dispatch date picker and the client field, both bound to caller-owned state.
 */
package com.example.solarapp.ui.screens.despacho

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DespachoScreenSection(
    fechaDespacho: MutableState<String>,
    intentoIniciar: MutableState<Boolean>,
    cliente: MutableState<String>
) {
    // The date is marked as an error only after intentoIniciar becomes true and the text does not
    // parse.
    DatePickerField(
        value = fechaDespacho.value,
        label = "Fecha despacho: DD/MM/AAAA",
        onValueChange = { fechaDespacho.value = it },
        isError = intentoIniciar.value && parseInputDate(fechaDespacho.value) == null
    )
    // The client is stored in uppercase on every keystroke.
    LabeledInput(
        label = "Cliente",
        value = cliente.value,
        onValueChange = { cliente.value = it.uppercase() }
    )
}
