/*
 * Lets a worker record an auxiliary task of the shift while a clock shows how long the screen has
 * been open. The screen owns the state holders and activity-result launchers and passes them to
 * the form sections. The second section appears only after a task type is chosen. A photo's
 * FileProvider Uri waits in pendingPhotoUri until the camera reports success; attached files come
 * from the document picker as Uri strings. startOrConfirmManualAuxiliaryActivity stores the task
 * detail in the shift preferences, and the small composables wrap shared components in this
 * screen's style.
 */
package com.example.solarapp.ui.screens.despacho

import com.example.solarapp.ui.screens.documentos.ScreenColumn
import com.example.solarapp.ui.screens.turno.ActionButton
import com.example.solarapp.ui.screens.turno.Header
import com.example.solarapp.ui.screens.turno.SummaryLine
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.solarapp.ui.screens.panel.switchActiveIndicator
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextSecondary
import kotlinx.coroutines.delay

@Composable
fun AuxiliaresScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Holds whole seconds since the screen opened and is written only by the timer effect below.
    val elapsedSeconds = remember { mutableStateOf(0L) }
    val selectedType = remember { mutableStateOf("") }
    val activity = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf("") }
    val capturedImageUri = remember { mutableStateOf("") }
    val attachedFileUri = remember { mutableStateOf("") }
    // Holds the Uri handed to the camera. TakePicture returns only a Boolean, so the result
    // callback reads the Uri from here.
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val message = remember { mutableStateOf("") }

    // On a cancelled or failed capture, the previous photo Uri is kept.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) capturedImageUri.value = pendingPhotoUri.value?.toString().orEmpty()
    }
    // Once the permission is granted, the capture starts at once, so the worker does not have to
    // tap again. A denial does nothing.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchPhotoCapture(context, cameraLauncher, pendingPhotoUri, "auxiliar")
    }
    // OpenDocument yields null when the picker is dismissed, which leaves any earlier attachment
    // in place.
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) attachedFileUri.value = uri.toString()
    }

    // Elapsed time of the task being recorded, counted from the moment the screen opened.
    LaunchedEffect(Unit) {
        // Elapsed time comes from the wall clock rather than from counting ticks, so late delays
        // add no drift. For example, 3,400 ms after opening the value is 3 even if a tick ran
        // behind.
        val openedAt = System.currentTimeMillis()
        // The loop runs until the screen leaves composition, when the effect's coroutine is
        // cancelled at its delay.
        while (true) {
            elapsedSeconds.value = (System.currentTimeMillis() - openedAt) / 1000L
            delay(1000L)
        }
    }

    ScreenColumn {
        Header("TAREAS AUXILIARES") { navController.popBackStack() }
        // The form section is built anew on every recomposition from the same state holders. It
        // receives selectedType, which decides whether the section below is shown.
        AuxiliaresFormSection(elapsedSeconds, selectedType, context, navController, activity, detail).run { Content() }
        // The form appears once a task type is chosen; "equipos" leaves for its own screen.
        if (selectedType.value.isNotBlank()) {
            AuxiliaresScreenSection(
                navController, context, selectedType, activity, detail, capturedImageUri, attachedFileUri,
                pendingPhotoUri, cameraLauncher, cameraPermissionLauncher, filePickerLauncher, message
            )
        }
    }
}

/** Records the task on the shift: "auxiliares" becomes the running indicator and the detail is kept. */
fun startOrConfirmManualAuxiliaryActivity(context: Context, detalle: String) {
    // solar_turno is the same preference file the dispatch screen writes. apply saves in the
    // background without blocking the caller.
    switchActiveIndicator(context, "auxiliares")
    context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE).edit()
        .putString("auxiliares_detalle", detalle)
        .apply()
}

/** Asks for the camera permission, or starts the camera on a new FileProvider Uri kept in pendingUri. */
fun openAuxiliaryCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingUri: MutableState<Uri?>
) {
    // Without the permission, the request launcher runs instead, and its callback in
    // AuxiliaresScreen starts the capture if the permission is granted.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // The auxiliar prefix names the cache file the photo is written to.
    launchPhotoCapture(context, cameraLauncher, pendingUri, "auxiliar")
}

/** A label on the left and its value on the right, as the shift summary lines. */
@Composable
fun DispatchSummaryLine(label: String, value: String) = SummaryLine(label, value)

/** An option card (auxiliaryOptionCardContent) with its description beneath. */
@Composable
fun AuxiliaryOptionCard(title: String, description: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The card is always enabled here, so every tap reaches onClick.
        auxiliaryOptionCardContent(title = title, icon = icon, onClick = onClick, modifier = Modifier.fillMaxWidth(), selected = selected, enabled = true)
        Text(description, color = TextSecondary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp))
    }
}

/** The screen's main button, its text upper-cased as every button of the app. */
@Composable
fun ButtonLine(text: String, icon: ImageVector, onClick: () -> Unit) =
    ActionButton(text.uppercase(), icon, AccentOrange, TextOnButton, onClick = onClick)
