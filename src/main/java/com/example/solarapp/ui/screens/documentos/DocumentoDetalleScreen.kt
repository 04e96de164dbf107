/*
 * Shows one stored document of the signed-in user and lets them delete it. A LaunchedEffect keyed
 * on id reads usuarios/{uid}/documentos/{id} once. It either fills documento or sets a message,
 * and clears the loading flag in both cases. The dialog, loading and result flags are MutableState
 * objects created here and handed to DocumentoDetalleScreenDeleteLambda, so deleteDocumento writes
 * into the same states the screen reads. Confirming in the dialog calls that action, which closes
 * the dialog, deletes the document and pops back on success.
 */
package com.example.solarapp.ui.screens.documentos

import com.example.solarapp.ui.screens.turno.ActionButton
import com.example.solarapp.ui.screens.turno.Section
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun DocumentoDetalleScreen(navController: NavHostController, id: String) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    // Stays null until a read finds the document, so the detail section and delete button are
    // hidden while loading, after a failure and when the document does not exist.
    var documento by remember { mutableStateOf<DocumentoDetalle?>(null) }
    // Kept as MutableState objects rather than delegated vars because the delete action receives
    // them by reference and writes them. loadingState starts true, so the spinner shows from the
    // first frame.
    val dialogState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(true) }
    val resultState = remember { mutableStateOf<String?>(null) }
    // Built once per composition with the id, context and navController of the first composition;
    // later recompositions reuse this same action.
    val confirmDelete = remember {
        DocumentoDetalleScreenDeleteLambda(
            auth, db, id, dialogState, loadingState, resultState, context, navController
        )
    }

    LaunchedEffect(id) {
        // With no signed-in user the read is skipped, and loadingState stays true.
        val uid = auth.currentUser?.uid ?: return@LaunchedEffect
        db.collection("usuarios").document(uid).collection("documentos").document(id).get()
            .addOnSuccessListener { doc ->
                loadingState.value = false
                // A missing document is not an error for Firestore; it arrives here as a success
                // with exists() false.
                if (!doc.exists()) {
                    resultState.value = "Documento no encontrado."
                    return@addOnSuccessListener
                }
                // Absent string fields become "" and absent imagenesFallidas becomes 0.
                // datosContexto keys and values are stringified, and anything that is not a map
                // becomes an empty map. imagenesPendientes is true only when the field holds the
                // boolean true.
                documento = DocumentoDetalle(
                    id = doc.id,
                    tipo = doc.getString("tipo").orEmpty(),
                    detalle = doc.getString("detalle").orEmpty(),
                    emisor = doc.getString("emisor").orEmpty(),
                    fechaReferencia = doc.getString("fechaReferencia").orEmpty(),
                    datosContexto = (doc.get("datosContexto") as? Map<*, *>).orEmpty()
                        .map { (key, value) -> key.toString() to value.toString() }.toMap(),
                    imagenes = (doc.get("imagenes") as? List<*>).orEmpty().map { it.toString() },
                    imagenesPendientes = doc.getBoolean("imagenesPendientes") == true,
                    imagenesFallidas = (doc.getLong("imagenesFallidas") ?: 0L).toInt()
                )
            }
            .addOnFailureListener {
                loadingState.value = false
                resultState.value = "No pudimos cargar el documento."
            }
    }

    ScreenColumn {
        DocumentsHeader("DOCUMENTO") { navController.popBackStack() }

        // Also shown while a delete is running, because deleteDocumento sets loadingState back to
        // true.
        if (loadingState.value) {
            CircularProgressIndicator(color = AccentOrange, modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        documento?.let { doc ->
            Section(doc.tipo.uppercase()) {
                DetailLine("Detalle", doc.detalle)
                DetailLine("Emisor", doc.emisor)
                DetailLine("Fecha de referencia", doc.fechaReferencia)
                // One line per context entry with the key's first letter capitalised, e.g.
                // "formulario" becomes "Formulario".
                doc.datosContexto.forEach { (key, value) -> DetailLine(key.replaceFirstChar { it.uppercase() }, value) }
                DetailLine("Imagenes", doc.imagenes.size.toString())
                if (doc.imagenesPendientes) DetailLine("Imagenes pendientes", "Si")
                if (doc.imagenesFallidas > 0) DetailLine("Imagenes fallidas", doc.imagenesFallidas.toString())
            }
            // Only opens the confirmation dialog; nothing is deleted until ELIMINAR is pressed.
            ActionButton("ELIMINAR DOCUMENTO", Icons.Default.Delete, StateDanger, TextOnButton) {
                dialogState.value = true
            }
        }

        // Carries load errors, the not-found notice and the delete outcome.
        resultState.value?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
    }

    // Drawn outside ScreenColumn so it is not part of the scrolling content.
    if (dialogState.value) {
        AlertDialog(
            onDismissRequest = { dialogState.value = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete() }) { Text("ELIMINAR", color = StateDanger) }
            },
            dismissButton = {
                TextButton(onClick = { dialogState.value = false }) { Text("CANCELAR") }
            },
            title = { Text("Eliminar documento", color = TextPrimary, fontWeight = FontWeight.Black) },
            text = { Text("El documento se borrara de tu cuenta.", color = TextSecondary) }
        )
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    // The 0.9 and 1.1 weights give the value slightly more width than the label; a blank value is
    // shown as "-".
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(0.9f))
        Text(value.ifBlank { "-" }, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.weight(1.1f))
    }
}

/**
 * Confirm action of the delete dialog: closes it, deletes usuarios/{uid}/documentos/{id},
 * tells the result and goes back to the list.
 */
fun deleteDocumento(
    auth: FirebaseAuth,
    firestore: FirebaseFirestore,
    id: String,
    dialogState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    resultState: MutableState<String?>,
    context: Context,
    navController: NavHostController
): Any? {
    // The dialog closes first, even when no user is signed in.
    dialogState.value = false
    // Without a user it returns null and nothing is deleted; otherwise it returns Unit as soon as
    // the delete has been started. The dialog button ignores both return values.
    val uid = auth.currentUser?.uid ?: return null
    loadingState.value = true
    firestore.collection("usuarios").document(uid).collection("documentos").document(id).delete()
        .addOnSuccessListener {
            loadingState.value = false
            resultState.value = "Documento eliminado."
            Toast.makeText(context, "Documento eliminado.", Toast.LENGTH_SHORT).show()
            // On success the screen leaves, so the Toast carries the confirmation. On failure the
            // screen stays and shows resultState instead.
            navController.popBackStack()
        }
        .addOnFailureListener {
            loadingState.value = false
            resultState.value = "No se pudo eliminar el documento."
        }
    return Unit
}
