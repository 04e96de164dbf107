/*
 * Collects an auxiliary activity's name, detail, an optional camera photo and an optional attached
 * image or PDF, then confirms them. All state and launchers belong to the caller. This section
 * reads and writes that state through MutableState. capturedImageUri and attachedFileUri are only
 * read here and are never assigned. On a valid confirmation it joins the fields into one text,
 * passes it to startOrConfirmManualAuxiliaryActivity, shows a toast and returns to "panel".
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentOrange

// Formulario de actividad auxiliar: nombre, detalle, foto o archivo adjunto y confirmacion.
@Composable
internal fun ColumnScope.AuxiliaresScreenSection(
    navController: NavHostController,
    context: Context,
    selectedType: MutableState<String>,
    activity: MutableState<String>,
    detail: MutableState<String>,
    capturedImageUri: MutableState<String>,
    attachedFileUri: MutableState<String>,
    pendingPhotoUri: MutableState<Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    message: MutableState<String>
) {
    // Only the "otros" type lets the user type the name. Other types show activity as a read-only
    // summary line, so it must already be non-blank or the confirm check fails.
    if (selectedType.value == "otros") {
        AuxiliaryTaskNameInput(activity)
    } else {
        DispatchSummaryLine("Actividad", activity.value)
    }
    LabeledInput(
        label = "Detalle de la actividad",
        value = detail.value,
        onValueChange = { detail.value = it },
        placeholder = "describe elementos, tema, responsables u observaciones"
    )
    // The label and selected state change once capturedImageUri is non-blank. The click hands both
    // camera launchers and pendingPhotoUri to openAuxiliaryCamera.
    SecondaryActionButton(
        text = if (capturedImageUri.value.isBlank()) "SACAR FOTO" else "FOTO CAPTURADA",
        icon = Icons.Default.PhotoCamera,
        selected = capturedImageUri.value.isNotBlank(),
        onClick = {
            openAuxiliaryCamera(
                context = context,
                cameraLauncher = cameraLauncher,
                permissionLauncher = cameraPermissionLauncher,
                pendingUri = pendingPhotoUri
            )
        }
    )
    // The picker offers only images and PDFs. The button shows as selected once attachedFileUri is
    // non-blank.
    SecondaryActionButton(
        text = if (attachedFileUri.value.isBlank()) "SUBIR FOTO O ARCHIVO" else "ARCHIVO ADJUNTO",
        icon = Icons.Default.Description,
        selected = attachedFileUri.value.isNotBlank(),
        onClick = {
            filePickerLauncher.launch(arrayOf("image/*", "application/pdf"))
        }
    )
    // Only the failed-confirm path below sets message, and nothing in this section clears it.
    if (message.value.isNotBlank()) {
        Text(
            text = message.value,
            color = AccentOrange,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    ButtonLine(
        text = "confirmar y volver",
        icon = Icons.Default.Check,
        onClick = {
            if (activity.value.isBlank() || detail.value.isBlank()) {
                // Name and detail are required, but the photo and the file are optional.
                message.value = "Completa el nombre y detalle de la actividad"
            } else {
                var manualAuxiliaryText = listOf(
                    activity.value,
                    detail.value,
                    capturedImageUri.value.takeIf { it.isNotBlank() }?.let { "Imagen: $it" }.orEmpty(),
                    attachedFileUri.value.takeIf { it.isNotBlank() }?.let { "Archivo: $it" }.orEmpty()
                ).filter { it.isNotBlank() }.joinToString(" - ")
                startOrConfirmManualAuxiliaryActivity(
                    context = context,
                    detalle = manualAuxiliaryText
                )
                Toast.makeText(
                    context,
                    "Datos guardados. Auxiliares sigue activo.",
                    Toast.LENGTH_LONG
                ).show()
                // Popping inclusively up to "panel" removes the old panel entry and everything
                // above it, including this screen, before a new panel is pushed.
                navController.navigate("panel") {
                    popUpTo("panel") { inclusive = true }
                }
            }
        }
    )
}

/** The name input that the "otros" type shows. */
@Composable
private fun ColumnScope.AuxiliaryTaskNameInput(activity: MutableState<String>) {
    // Edits go straight into the shared activity state, which the confirm check reads.
    LabeledInput(
        label = "Nombre de la tarea",
        value = activity.value,
        onValueChange = { activity.value = it },
        placeholder = "indica la tarea auxiliar"
    )
}
