/*
 * Renders the document block of the dispatch form: a type dropdown, a free-text number field, a
 * camera button for a photo of the document, and a link to view that photo. It takes the same
 * launcher and pending-photo parameters as the allowance section and passes both camera launchers
 * to openCamera. The target string "documento" is the only argument that sets this call apart from
 * the allowance one.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.DespachoDocumentoSection(
    tipoDocumento: MutableState<String>,
    numeroDocumento: MutableState<String>,
    fotoDocumento: MutableState<String>,
    context: Context,
    asignacionCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    documentoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPhotoTarget: MutableState<String>,
    pendingPhotoUri: MutableState<Uri?>
) {
    // The selection from the dropdown is stored exactly as it is returned, with no checks.
    DocumentTypeDropdown(
        tipoDocumento.value,
        { tipoDocumento.value = it }
    )
    // Unlike the allowance amount, the number is kept exactly as typed, so letters, dashes and
    // spaces stay in the value.
    LabeledInput(
        numeroDocumento.value,
        { numeroDocumento.value = it },
        "Ingrese numero de documento",
        leadingIcon = { Icon(Icons.Default.Tag, null, modifier = Modifier.size(20.dp)) }
    )
    // The positional arguments are the label, the icon and the highlight flag. Both the label and
    // the flag depend on whether fotoDocumento is blank.
    SecondaryActionButton(if (fotoDocumento.value.isBlank()) "ADJUNTAR DOCUMENTO" else "DOCUMENTO ADJUNTO CARGADO", Icons.Default.PhotoCamera, fotoDocumento.value.isNotBlank()) {
        openCamera(context, asignacionCamera, documentoCamera, cameraPermissionLauncher, pendingPhotoTarget, pendingPhotoUri, "documento")
    }
    // The link is shown only for a non-blank photo value, and openUri opens the stored string
    // unchanged.
    if (fotoDocumento.value.isNotBlank()) AttachmentLink("Imagen cargada: documento adjunto") { openUri(context, fotoDocumento.value) }
}
