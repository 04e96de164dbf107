/*
 * Renders the allowance block of the dispatch form inside a column: a numeric amount field, a
 * button that starts the camera flow for a receipt photo, a link to view that photo once one is
 * set, and a short note. All state lives in MutableState holders owned by the caller, and this
 * code only reads and writes them. The button passes every launcher and pending-photo holder to
 * openCamera with the target "asignacion". The receipt shown afterwards is read back from
 * fotoAsignacion.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.TextSecondary

@Composable
fun ColumnScope.DespachoAsignacionSection(
    asignacion: MutableState<String>,
    fotoAsignacion: MutableState<String>,
    context: Context,
    asignacionCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    documentoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPhotoTarget: MutableState<String>,
    pendingPhotoUri: MutableState<Uri?>
) {
    // The change handler removes every non-digit character, so pasting "1.500 $" stores "1500".
    // The number keyboard on its own would not block such input, and clearing the field stores an
    // empty string.
    LabeledInput(
        value = asignacion.value,
        onValueChange = { asignacion.value = it.filter { c -> c.isDigit() } },
        placeholder = "Asignacion para gastos operativos",
        keyboardType = KeyboardType.Number,
        leadingIcon = { Text("$", fontSize = 20.sp) }
    )
    // The label and the highlight both test fotoAsignacion with isBlank, so a value holding only
    // whitespace counts as no receipt.
    SecondaryActionButton(
        text = if (fotoAsignacion.value.isBlank()) "ADJUNTAR COMPROBANTE" else "COMPROBANTE CARGADO",
        icon = Icons.Default.PhotoCamera,
        highlighted = fotoAsignacion.value.isNotBlank(),
        onClick = {
            openCamera(context, asignacionCamera, documentoCamera, cameraPermissionLauncher, pendingPhotoTarget, pendingPhotoUri, "asignacion")
        }
    )
    // The link appears only for a non-blank value, and openUri receives the stored string exactly
    // as it is.
    if (fotoAsignacion.value.isNotBlank()) AttachmentLink("Ver comprobante de asignacion") { openUri(context, fotoAsignacion.value) }
    Text(
        "Desde esta asignacion se descontaran viaticos por jornada, proporcionales por hora extra y gastos operativos registrados.",
        color = TextSecondary,
        fontSize = 11.sp
    )
}
