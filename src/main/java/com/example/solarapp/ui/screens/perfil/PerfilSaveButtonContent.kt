/*
 * Draws the label of a save button inside a Row: a save icon, an 8 dp gap, then text that reads
 * "GUARDANDO" while the passed state is true and "GUARDAR IDENTIDAD SOLAR" otherwise, recomposing
 * when that state changes.
 */
package com.example.solarapp.ui.screens.perfil

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PerfilSaveButtonContent(guardandoIdentidadState: MutableState<Boolean>) {
    // The icon has no content description, so accessibility services rely on the text beside it
    // for meaning.
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Save,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(17.dp)
    )
    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.size(8.dp))
    androidx.compose.material3.Text(
        text = if (guardandoIdentidadState.value) "GUARDANDO" else "GUARDAR IDENTIDAD SOLAR",
        fontSize = 12.sp,
        fontWeight = FontWeight.Black
    )
}
