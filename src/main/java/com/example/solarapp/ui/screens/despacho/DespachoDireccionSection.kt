/*
 * Shows origin and destination address pickers followed by a note. Tapping a picker does not edit
 * the address here. It only sets editingAddress to "origen" or "destino" to record which field was
 * tapped.
 */
package com.example.solarapp.ui.screens.despacho

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.TextSecondary

@Composable
fun ColumnScope.DespachoDireccionSection(
    origen: MutableState<String>,
    editingAddress: MutableState<String?>,
    destino: MutableState<String>
) {
    // Both pickers only read their current values, so writing the chosen address into origen or
    // destino happens outside this code.
    AddressPickerField(origen.value, "Direccion de origen", "calle, numero, comuna, ciudad") { editingAddress.value = "origen" }
    AddressPickerField(destino.value, "Direccion de destino", "calle, numero, comuna, ciudad") { editingAddress.value = "destino" }
    Text(
        "Origen y destino quedaran registrados como puntos base para trazar la ruta en el mapa.",
        color = TextSecondary,
        fontSize = 11.sp
    )
}
