/*
 * Collects and validates a dispatch, saves it to the shift preferences and moves on to the route
 * screen. A Firestore listener on the worker's pending shared dispatches receives the same state
 * holders that handleDespachoSnapshot fills: count, list and COMPARTIDO highlight, with new
 * dispatches spoken aloud. takeSharedDispatch prefills the form from the first pending one.
 * Addresses come from Places autocomplete, then a coordinate lookup in one session. Photos use a
 * FileProvider cache Uri held until the camera succeeds. runDespachoAction checks the form, writes
 * solar_turno, marks a taken shared dispatch tomado and replaces this screen with the route.
 */
package com.example.solarapp.ui.screens.despacho

import com.example.solarapp.ui.screens.documentos.ScreenColumn
import com.example.solarapp.ui.screens.turno.Header
import com.example.solarapp.ui.screens.turno.Section
import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.StateWarning
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.example.solarapp.ui.theme.textMuted
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/** The dispatch screen's status line, written by the dispatch check and by the shared-dispatch listener. */
data class DespachoMainState(val mensaje: String = "")

/** An entry of the dispatch screen's main menu; the listener offers COMPARTIDO while shared dispatches wait. */
enum class DespachoOption(val title: String, val icon: ImageVector) {
    /**
     * Declaration order is the menu order, because the menu iterates entries.
     */
    COMPARTIDO("Tomar despacho compartido", Icons.Default.Share),
    AUXILIARES("Tareas auxiliares", Icons.Default.Work)
}

/** A dispatch shared with the worker in usuarios/{uid}/despachosCompartidos with estado "pendiente", available to take. */
data class DespachoCompartido(
    val id: String,
    val cliente: String,
    val origen: String,
    val destino: String,
    val asignacion: String
)

@Composable
fun DespachoScreen(navController: NavHostController) {
    val context = LocalContext.current
    /**
     * This is the same preference file the auxiliary screen writes. Here it holds the saved
     * dispatch and the ids already announced.
     */
    val prefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val mainState = remember { mutableStateOf(DespachoMainState()) }
    val fechaDespacho = remember { mutableStateOf("") }
    val intentoIniciar = remember { mutableStateOf(false) }
    val cliente = remember { mutableStateOf("") }
    val origen = remember { mutableStateOf("") }
    val destino = remember { mutableStateOf("") }
    val origenLatLng = remember { mutableStateOf<String?>(null) }
    val destinoLatLng = remember { mutableStateOf<String?>(null) }
    /**
     * Null while no picker is open; otherwise origen or destino, naming the field the picker
     * fills.
     */
    val editingAddress = remember { mutableStateOf<String?>(null) }
    val tipoDocumento = remember { mutableStateOf("") }
    val numeroDocumento = remember { mutableStateOf("") }
    val fotoDocumento = remember { mutableStateOf("") }
    val asignacion = remember { mutableStateOf("") }
    val fotoAsignacion = remember { mutableStateOf("") }
    val despachoCompartidoId = remember { mutableStateOf<String?>(null) }
    /**
     * Records which photo the pending capture is for. The permission callback reads it, so it must
     * be set before the permission is requested.
     */
    val pendingPhotoTarget = remember { mutableStateOf("") }
    /**
     * Both cameras share this Uri, so only one capture can be pending at a time, and each launch
     * overwrites it.
     */
    val pendingPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val dispatchState = remember { mutableStateOf<DespachoOption?>(null) }
    val countState = remember { mutableStateOf(0) }
    val listState = remember { mutableStateOf<List<DespachoCompartido>>(emptyList()) }
    val addressLoading = remember { mutableStateOf(false) }
    val addressError = remember { mutableStateOf("") }
    /**
     * One token serves the whole screen. It goes to both the autocomplete queries and the place
     * detail fetch, so Places treats them as one session.
     */
    val sessionToken = remember { AutocompleteSessionToken.newInstance() }

    /**
     * On cancellation, the previous assignment photo value is kept.
     */
    val asignacionCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) fotoAsignacion.value = pendingPhotoUri.value?.toString().orEmpty()
    }
    /**
     * The document photo follows the same pattern and reads the same single pending Uri.
     */
    val documentoCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) fotoDocumento.value = pendingPhotoUri.value?.toString().orEmpty()
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Any target other than asignacion uses the document camera.
            val camera = if (pendingPhotoTarget.value == "asignacion") asignacionCamera else documentoCamera
            launchPhotoCapture(context, camera, pendingPhotoUri, pendingPhotoTarget.value)
        }
    }

    // The listener and the voice live as long as the screen; both are released when it leaves.
    DisposableEffect(Unit) {
        // The variable is declared before construction so the init callback can refer to the
        // engine, since that callback can run after the constructor returns. The Chilean Spanish
        // voice is set only when init reports SUCCESS.
        var speech: TextToSpeech? = null
        speech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) speech?.language = Locale.forLanguageTag("es-CL")
        }
        // Null when no user is signed in. Then no listener is added and the counter stays at 0.
        // The query already filters to estado pendiente, so dispatches marked tomado drop out of
        // later snapshots.
        val registration = FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            FirebaseFirestore.getInstance()
                .collection("usuarios").document(uid).collection("despachosCompartidos")
                .whereEqualTo("estado", "pendiente")
                .addSnapshotListener(DespachoSnapshotListener(prefs, mainState, speech, dispatchState, countState, listState))
        }
        // Removing the registration stops Firestore callbacks once the screen is gone, and
        // shutdown frees the speech engine.
        onDispose {
            registration?.remove()
            speech?.shutdown()
        }
    }

    /**
     * Built on every recomposition from the current state holders and invoked by the start button.
     */
    val despachoAction = DespachoActionCallback(
        mainState, context, prefs, navController,
        fechaDespacho, cliente, origen, destino, tipoDocumento, numeroDocumento, fotoDocumento, asignacion,
        origenLatLng, destinoLatLng, despachoCompartidoId
    )

    ScreenColumn {
        Header("REGISTRAR DESPACHO") { navController.popBackStack() }

        // The tile names cliente - destino of the first pending dispatch, the same one a tap
        // takes. It turns green while COMPARTIDO is offered.
        mainMenuSummaryBlock(
            label = "DESPACHOS COMPARTIDOS",
            value = countState.value.toString(),
            hint = listState.value.firstOrNull()?.let { "${it.cliente} - ${it.destino}" } ?: "Sin despachos pendientes",
            accentColor = if (dispatchState.value == DespachoOption.COMPARTIDO) StateSuccess else AccentOrange,
            textColor = TextSecondary,
            borderColor = if (dispatchState.value == DespachoOption.COMPARTIDO) StateSuccess else BackgroundBorder,
            modifier = Modifier.fillMaxWidth(),
            onClick = { takeSharedDispatch(listState.value, mainState, cliente, origen, destino, asignacion, despachoCompartidoId) }
        )
        // Both options stay listed even when nothing is pending. Choosing COMPARTIDO then only
        // posts a status message.
        mainMenuSectionContent(
            title = "MENU DE DESPACHO",
            onSelect = { option ->
                when (option) {
                    // Fills the form from the current list without navigating.
                    DespachoOption.COMPARTIDO -> takeSharedDispatch(listState.value, mainState, cliente, origen, destino, asignacion, despachoCompartidoId)
                    DespachoOption.AUXILIARES -> navController.navigate("auxiliares")
                }
            },
            hint = "Toma un despacho compartido o registra tareas auxiliares del turno.",
            modifier = Modifier.fillMaxWidth(),
            label = "",
            leading = { Icon(Icons.Default.LocalShipping, contentDescription = null, tint = AccentOrange, modifier = Modifier.size(18.dp)) },
            trailing = null
        )

        Section("DATOS DEL DESPACHO") { DespachoScreenSection(fechaDespacho, intentoIniciar, cliente) }
        Section("ORIGEN Y DESTINO") {
            DespachoDireccionSection(origen, editingAddress, destino)
            // The picker shows only while a field is being edited. The target captured here
            // decides which field the result fills.
            editingAddress.value?.let { target ->
                AddressPicker(
                    title = if (target == "origen") "Direccion de origen" else "Direccion de destino",
                    sessionToken = sessionToken,
                    loading = addressLoading,
                    errorText = addressError,
                    onDismiss = { editingAddress.value = null },
                    onPick = { prediction ->
                        scope.launch {
                            // The lookup runs in the screen's scope, so leaving the screen cancels
                            // a lookup in progress. A blank coordinate string is stored as null.
                            AddressSelectionTask(context, prediction, sessionToken, { address, latLng ->
                                if (target == "origen") {
                                    origen.value = address
                                    origenLatLng.value = latLng.ifBlank { null }
                                } else {
                                    destino.value = address
                                    destinoLatLng.value = latLng.ifBlank { null }
                                }
                                editingAddress.value = null
                            }, addressLoading, addressError).run()
                        }
                    }
                )
            }
            // The progress bar and the Places error appear under the address fields, whether or
            // not the picker is open.
            if (addressLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = AccentOrange)
            if (addressError.value.isNotBlank()) Text(addressError.value, color = StateWarning, fontSize = 11.sp)
        }
        Section("DOCUMENTO") {
            DespachoDocumentoSection(
                tipoDocumento, numeroDocumento, fotoDocumento, context,
                asignacionCamera, documentoCamera, cameraPermissionLauncher, pendingPhotoTarget, pendingPhotoUri
            )
        }
        Section("ASIGNACION") {
            DespachoAsignacionSection(
                asignacion, fotoAsignacion, context,
                asignacionCamera, documentoCamera, cameraPermissionLauncher, pendingPhotoTarget, pendingPhotoUri
            )
        }

        // A blank message hides this line. Passing validation and taking a shared dispatch both
        // reset it to empty.
        if (mainState.value.mensaje.isNotBlank()) {
            Text(mainState.value.mensaje, color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // intentoIniciar is raised before the action runs and is never lowered on this screen. The
        // data section receives it along with the date.
        Button(
            onClick = {
                intentoIniciar.value = true
                despachoAction()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
        ) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text("INICIAR DESPACHO", fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}

/** The form fields; origenLatLng and destinoLatLng hold "lat,lng", despachoCompartidoId the shared dispatch taken. */
fun runDespachoAction(
    mainState: MutableState<DespachoMainState>,
    context: Context,
    preferences: SharedPreferences,
    controller: NavHostController,
    fechaDespacho: MutableState<String>,
    cliente: MutableState<String>,
    origen: MutableState<String>,
    destino: MutableState<String>,
    tipoDocumento: MutableState<String>,
    numeroDocumento: MutableState<String>,
    fotoDocumento: MutableState<String>,
    asignacion: MutableState<String>,
    origenLatLng: MutableState<String?>,
    destinoLatLng: MutableState<String?>,
    despachoCompartidoId: MutableState<String?>
) {
    // The checks run in order and only the first failure is shown: a valid date, then a client,
    // then both addresses. The document, photos and assignment are optional.
    val mensaje = when {
        // parseInputDate parses dd/MM/uuuu strictly. A single-digit day or an impossible date
        // fails just as an empty field does.
        parseInputDate(fechaDespacho.value) == null -> "Ingresa una fecha valida DD/MM/AAAA"
        cliente.value.isBlank() -> "Ingresa el cliente del despacho"
        origen.value.isBlank() || destino.value.isBlank() -> "Selecciona direccion de origen y destino"
        else -> ""
    }
    // The state is written even on success, which clears any earlier status line.
    mainState.value = DespachoMainState(mensaje)
    if (mensaje.isNotBlank()) return
    // Text values are trimmed before storing. Blank document parts are dropped before joining:
    // Factura with number 123 gives Factura 123, Factura alone gives Factura, and neither part
    // gives an empty string.
    preferences.edit()
        .putString("despacho_fecha", fechaDespacho.value.trim())
        .putString("despacho_cliente", cliente.value.trim())
        .putString("despacho_origen", origen.value.trim())
        .putString("despacho_destino", destino.value.trim())
        .putString("despacho_documento", listOf(tipoDocumento.value, numeroDocumento.value).filter { it.isNotBlank() }.joinToString(" "))
        .putString("despacho_documento_foto", fotoDocumento.value)
        .putString("assigned_amount", asignacion.value.ifBlank { "0" })
        .putString("despacho_origen_latlng", origenLatLng.value.orEmpty())
        .putString("despacho_destino_latlng", destinoLatLng.value.orEmpty())
        .putBoolean("route_active", true)
        .apply()
    // A shared dispatch that was taken leaves the pending list of the listener.
    despachoCompartidoId.value?.let { id ->
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            FirebaseFirestore.getInstance().collection("usuarios").document(uid)
                .collection("despachosCompartidos").document(id).update("estado", "tomado")
        }
    }
    // The Firestore update above starts without waiting on its result, so the toast and navigation
    // follow at once.
    Toast.makeText(context, "Despacho registrado. Ruta activa.", Toast.LENGTH_LONG).show()
    // popUpTo with inclusive removes this screen from the back stack, so going back from ruta
    // skips the filled-in form.
    controller.navigate("ruta") {
        popUpTo("despacho") { inclusive = true }
    }
}

/** Refreshes the pending shared dispatches, offers COMPARTIDO while any wait, and announces each new one once (ids kept in prefs). */
fun handleDespachoSnapshot(
    preferences: SharedPreferences,
    mainState: MutableState<DespachoMainState>,
    speech: TextToSpeech?,
    dispatchState: MutableState<DespachoOption?>,
    countState: MutableState<Int>,
    listState: MutableState<List<DespachoCompartido>>,
    value: QuerySnapshot?,
    error: FirebaseFirestoreException?
) {
    // On a failed or missing snapshot, only the status line changes. The previous list, count and
    // highlight stay as they were.
    if (error != null || value == null) {
        mainState.value = DespachoMainState("No se pudieron leer los despachos compartidos")
        return
    }
    // Missing string fields become empty strings, so a partly filled document is still listed.
    val despachos = value.documents.map { doc ->
        DespachoCompartido(
            id = doc.id,
            cliente = doc.getString("cliente").orEmpty(),
            origen = doc.getString("origen").orEmpty(),
            destino = doc.getString("destino").orEmpty(),
            asignacion = doc.getString("asignacion").orEmpty()
        )
    }
    // The list keeps snapshot order, and its first item is the one the tile shows and the take
    // action uses.
    listState.value = despachos
    countState.value = despachos.size
    // COMPARTIDO is offered exactly while at least one dispatch is pending.
    dispatchState.value = if (despachos.isEmpty()) null else DespachoOption.COMPARTIDO
    // Announced ids are kept as one comma-joined string. An empty preference splits into a single
    // blank item, which the filter removes.
    val anunciados = preferences.getString("despachos_compartidos_anunciados", "").orEmpty().split(",").filter { it.isNotBlank() }
    // For example, with a,b stored and a snapshot holding a, b and c, only c is new. c is spoken
    // and the preference becomes a,b,c.
    val nuevos = despachos.filter { it.id !in anunciados }
    // QUEUE_ADD plays each announcement after any speech in progress, and the dispatch id serves
    // as the utterance id. Nothing is spoken when the engine is null.
    nuevos.forEach { despacho ->
        speech?.speak("Nuevo despacho compartido para ${despacho.cliente}, destino ${despacho.destino}", TextToSpeech.QUEUE_ADD, null, despacho.id)
    }
    // Writing only when something is new avoids a preference write on every snapshot. Ids are only
    // ever appended here.
    if (nuevos.isNotEmpty()) {
        preferences.edit().putString("despachos_compartidos_anunciados", (anunciados + nuevos.map { it.id }).joinToString(",")).apply()
    }
}

/** Fills the form from the first pending shared dispatch and remembers its id for the confirmation. */
private fun takeSharedDispatch(
    despachos: List<DespachoCompartido>,
    mainState: MutableState<DespachoMainState>,
    cliente: MutableState<String>,
    origen: MutableState<String>,
    destino: MutableState<String>,
    asignacion: MutableState<String>,
    despachoCompartidoId: MutableState<String?>
) {
    // Always takes the first pending dispatch, the same one the summary tile names.
    val despacho = despachos.firstOrNull()
    if (despacho == null) {
        mainState.value = DespachoMainState("No hay despachos compartidos pendientes")
        return
    }
    // The client name is upper-cased for the form.
    cliente.value = despacho.cliente.uppercase()
    origen.value = despacho.origen
    destino.value = despacho.destino
    // Only digits survive, so an assignment written as $12.500 becomes 12500, and text with no
    // digits becomes empty.
    asignacion.value = despacho.asignacion.filter { it.isDigit() }
    // The id is kept so the confirmation can mark this document tomado. The date and the documents
    // are left for the worker to enter.
    despachoCompartidoId.value = despacho.id
    // Clears any earlier message, such as the one for an empty list.
    mainState.value = DespachoMainState()
}

/** DD/MM/AAAA as typed, checked strictly (31/02 is rejected); null when it is not a real date. */
fun parseInputDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)) }.getOrNull()

/** Places detail of the chosen prediction: its address and "lat,lng", in the autocomplete session. */
internal suspend fun fetchPlaceAddressDetail(
    context: Context,
    placeId: String,
    sessionToken: AutocompleteSessionToken
): Result<AddressDetail> = runCatching {
    // Only the address and coordinates are requested. The session token ties this fetch to the
    // autocomplete queries that produced placeId.
    val request = FetchPlaceRequest.builder(placeId, listOf(Place.Field.ADDRESS, Place.Field.LAT_LNG))
        .setSessionToken(sessionToken)
        .build()
    // A new client is made per call. await suspends until the Places task completes and throws on
    // failure, which runCatching turns into a failed Result.
    val place = Places.createClient(context).fetchPlace(request).await().place
    // Falls back to the place id when Places returns no address. Missing coordinates give an empty
    // string, which the screen stores as null.
    AddressDetail(
        address = place.address ?: placeId,
        latLng = place.latLng?.let { "${it.latitude},${it.longitude}" }.orEmpty()
    )
}

/** The worker-facing text of a failed Places lookup; the typed address is kept anyway. */
fun placesErrorMessage(error: Throwable): String = when (error) {
    is ApiException -> "No se encontraron coordenadas para la direccion (codigo ${error.statusCode}); se guarda el texto ingresado."
    else -> "No se pudo consultar la direccion: ${error.message.orEmpty()}; se guarda el texto ingresado."
}

/**
 * An inline search box lists its matches as tappable rows. Picking a row passes the prediction to
 * onPick, and CANCELAR calls onDismiss.
 */
@Composable
private fun AddressPicker(
    title: String,
    sessionToken: AutocompleteSessionToken,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    onDismiss: () -> Unit,
    onPick: (AddressPrediction) -> Unit
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var predictions by remember { mutableStateOf(emptyList<AddressPrediction>()) }
    // Each change of the typed text asks Places again for its predictions.
    LaunchedEffect(query) {
        // A new query restarts the effect and cancels the request still in flight, so stale
        // results cannot overwrite newer ones. Blank text empties the list without calling Places.
        predictions = if (query.isBlank()) emptyList() else runCatching {
            val request = FindAutocompletePredictionsRequest.builder()
                .setQuery(query)
                .setSessionToken(sessionToken)
                .build()
            Places.createClient(context).findAutocompletePredictions(request).await()
                .autocompletePredictions.map { AddressPrediction(it.getFullText(null).toString(), it.placeId) }
        }.getOrElse { error ->
            errorText.value = placesErrorMessage(error)
            // A failed lookup shows its message through errorText and leaves no rows to pick.
            emptyList()
        }
    }
    // Shown in place under the address fields while one of them is being chosen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(1.dp, AccentOrange, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black)
        LabeledInput(query, { query = it }, "calle, numero, comuna, ciudad", label = "Buscar direccion")
        // Rows are disabled while a selection lookup runs, so a second pick cannot start alongside
        // it.
        predictions.forEach { prediction ->
            Text(
                prediction.description,
                color = TextPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !loading.value) { onPick(prediction) }
                    .padding(vertical = 8.dp)
            )
        }
        TextButton(onClick = onDismiss) { Text("CANCELAR", color = AccentOrange, fontWeight = FontWeight.Bold) }
    }
}

/**
 * These are the shared colours of the outlined fields in this file. The focused and unfocused
 * states use the same container fill.
 */
@Composable
internal fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedLabelColor = AccentOrange,
    unfocusedLabelColor = TextSecondary,
    focusedBorderColor = AccentOrange,
    unfocusedBorderColor = BackgroundBorder,
    focusedPlaceholderColor = textMuted,
    unfocusedPlaceholderColor = textMuted,
    cursorColor = AccentOrange,
    focusedContainerColor = Color(0xFF10150E),
    unfocusedContainerColor = Color(0xFF10150E)
)

/** A one-line text field with optional label, placeholder, keyboard type and leading icon. */
@Composable
fun LabeledInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    label: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    leadingIcon: (@Composable () -> Unit)? = null
) {
    // An empty label or placeholder becomes a null slot, so no blank label space is reserved.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = if (label.isNotBlank()) ({ Text(label) }) else null,
        placeholder = if (placeholder.isNotBlank()) ({ Text(placeholder, fontSize = 12.sp) }) else null,
        leadingIcon = leadingIcon,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors()
    )
}

/** The date typed as DD/MM/AAAA, or picked from the calendar icon, which writes it in that form. */
@Composable
fun DatePickerField(value: String, label: String, onValueChange: (String) -> Unit, isError: Boolean) {
    // Typed text goes straight to onValueChange, and isError is left to the caller.
    val context = LocalContext.current
    // The calendar opens on the typed date when it parses, otherwise on today. DatePickerDialog
    // counts months from 0, hence the minus one going in and plus one coming out. Day 7 with month
    // index 0 is written 07/01, followed by the year padded to four digits.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = isError,
        trailingIcon = {
            IconButton(onClick = {
                val start = parseInputDate(value) ?: LocalDate.now()
                DatePickerDialog(
                    context,
                    { _, year, month, day -> onValueChange("%02d/%02d/%04d".format(day, month + 1, year)) },
                    start.year,
                    start.monthValue - 1,
                    start.dayOfMonth
                ).show()
            }) {
                Icon(Icons.Default.Event, contentDescription = "Elegir fecha", tint = AccentOrange)
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors()
    )
}

/** A read-only address field; tapping it opens the address picker. */
@Composable
fun AddressPickerField(value: String, label: String, placeholder: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // A blank value shows the placeholder in the muted colour.
        Text(value.ifBlank { placeholder }, color = if (value.isBlank()) textMuted else TextPrimary, fontSize = 13.sp)
    }
}

/** The dispatch document types named in the app's texts (guias, facturas, boletas). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentTypeDropdown(value: String, onValueChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Tapping the anchor toggles the menu open or closed.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        // The field is read-only and ignores onValueChange, so its value changes only through a
        // menu item.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text("Tipo de documento") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = RoundedCornerShape(8.dp),
            colors = fieldColors()
        )
        // Dismissing the menu, for example by tapping outside, closes it without changing the
        // value.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // These are the three fixed choices. Picking one reports it and closes the menu.
            listOf("Guia de despacho", "Factura", "Boleta").forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onValueChange(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

/** A secondary button, highlighted once its attachment exists; callers name that flag `selected` or `highlighted` (defaults to `selected`). */
@Composable
fun SecondaryActionButton(
    text: String,
    icon: ImageVector,
    selected: Boolean = false,
    highlighted: Boolean = selected,
    onClick: () -> Unit
) {
    // highlighted defaults to selected, so passing either one drives the green border, fill and
    // content colour.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .border(1.dp, if (highlighted) StateSuccess else BackgroundBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlighted) Color(0xFF0D2A30) else BackgroundSurface,
            contentColor = if (highlighted) StateSuccess else TextPrimary
        )
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/** An underlined link text that opens an attached file. */
@Composable
fun AttachmentLink(text: String, onClick: () -> Unit) {
    // Only the text itself is a click target.
    Text(
        text,
        color = AccentAmber,
        fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** Shows a stored attachment Uri in the app that views it, as openWebPage does for links. */
fun openUri(context: Context, uri: String) {
    runCatching {
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read a content Uri, such as a
        // FileProvider photo or a picked document.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure {
        // Any failure to start the viewer, such as no app handling the Uri, ends in this toast
        // instead of an exception.
        Toast.makeText(context, "No se pudo abrir el archivo", Toast.LENGTH_LONG).show()
    }
}

/** Remembers which photo is wanted, then asks for the camera permission or starts that photo's camera. */
fun openCamera(
    context: Context,
    asignacionCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    documentoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingPhotoTarget: MutableState<String>,
    pendingPhotoUri: MutableState<Uri?>,
    target: String
) {
    // The target is set before the permission check because a grant is answered in the screen's
    // permission callback, which reads this target to choose the camera.
    pendingPhotoTarget.value = target
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // With the permission already held, the capture starts directly, and the target also becomes
    // the file name prefix.
    launchPhotoCapture(context, if (target == "asignacion") asignacionCamera else documentoCamera, pendingPhotoUri, target)
}

/** A new cache file shared through the app's FileProvider receives the photo; its Uri waits in pendingUri. */
internal fun launchPhotoCapture(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingUri: MutableState<Uri?>,
    prefix: String
) {
    // The timestamp gives each capture its own file name: the prefix, an underscore, the current
    // milliseconds and .jpg.
    val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.jpg")
    // getUriForFile throws IllegalArgumentException if the cache path is not one the provider for
    // this authority shares.
    val uri = FileProvider.getUriForFile(context, "com.example.solarapp.fileprovider", file)
    // The Uri is stored before launching because the TakePicture result carries only a Boolean.
    pendingUri.value = uri
    camera.launch(uri)
}

/** The dispatch menu: a titled list of the DespachoOption entries, each handed to onSelect. */
@Composable
fun mainMenuSectionContent(
    title: String,
    onSelect: (DespachoOption) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    label: String = "",
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    // Optional leading and trailing slots frame the title, and the label line appears only when it
    // is not blank.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            leading?.invoke()
            Text(title, color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        if (label.isNotBlank()) Text(label, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(hint, color = TextSecondary, fontSize = 11.sp)
        // Every DespachoOption is listed and none is marked selected. Whether COMPARTIDO is
        // offered shows only in the summary tile.
        DespachoOption.entries.forEach { option ->
            auxiliaryOptionCardContent(title = option.title, icon = option.icon, onClick = { onSelect(option) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** A tappable tile with a label, a large value in the accent colour and a hint. */
@Composable
fun mainMenuSummaryBlock(
    label: String,
    value: String,
    hint: String,
    accentColor: Color,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole tile is one click target. Its colours come from the caller, so the screen can
    // switch them with the pending state.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = textColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(value, color = accentColor, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(hint, color = textColor, fontSize = 11.sp)
    }
}

/** An option card with icon and title, bordered in the accent colour and checked when selected. */
@Composable
fun auxiliaryOptionCardContent(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true
) {
    // A disabled card ignores taps. A selected card gets the accent border and a darker fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color(0xFF0D2A30) else BackgroundSurface)
            .border(1.dp, if (selected) AccentOrange else BackgroundBorder, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon and title turn muted when the card is disabled.
        Icon(icon, contentDescription = null, tint = if (enabled) AccentOrange else textMuted, modifier = Modifier.size(22.dp))
        Text(title, color = if (enabled) TextPrimary else textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The check mark appears only on a selected card.
        if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = AccentOrange, modifier = Modifier.size(18.dp))
    }
}
