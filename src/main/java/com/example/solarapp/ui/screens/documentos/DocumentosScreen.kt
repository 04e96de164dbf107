/*
 * Lists the signed-in user's documents and adds new ones through an inline form. A LaunchedEffect
 * keyed on uid and a reload counter reads usuarios/{uid}/documentos into DocumentoResumen rows; a
 * successful save increments reload, which reruns that read so the new document appears.
 * formConfig also acts as the form switch: null shows the two add buttons, and non-null shows the
 * form for the chosen DocumentKind. Tapping a row navigates to "documento/{id}". ScreenColumn and
 * DocumentsHeader are internal so other screens can reuse them, as the equipment screen does.
 */
package com.example.solarapp.ui.screens.documentos

import com.example.solarapp.ui.screens.turno.ActionButton
import com.example.solarapp.ui.screens.turno.Section
import com.example.solarapp.ui.screens.despacho.fieldColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID

@Composable
fun DocumentosScreen(navController: NavHostController) {
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    // Empty when nobody is signed in; the load effect then skips the read.
    val uid = auth.currentUser?.uid.orEmpty()
    var documentos by remember { mutableStateOf<List<DocumentoResumen>>(emptyList()) }
    var formConfig by remember { mutableStateOf<DocumentFormConfig?>(null) }
    // Not cleared after a save; each add button sets it when the form opens.
    var tipo by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    var emisor by remember { mutableStateOf("") }
    var fechaReferencia by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key; its value does not matter, only that it changes.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(uid, reload) {
        if (uid.isBlank()) return@LaunchedEffect
        // No sort is applied, so rows appear in the order the query returns them.
        db.collection("usuarios").document(uid).collection("documentos").get()
            .addOnSuccessListener { snapshot ->
                documentos = snapshot.documents.map { doc ->
                    DocumentoResumen(
                        id = doc.id,
                        tipo = doc.getString("tipo").orEmpty(),
                        detalle = doc.getString("detalle").orEmpty(),
                        fechaReferencia = doc.getString("fechaReferencia").orEmpty(),
                        contexto = (doc.get("datosContexto") as? Map<*, *>)?.values?.joinToString(" - ").orEmpty(),
                        imagenes = (doc.get("imagenes") as? List<*>)?.size ?: 0,
                        pendientes = doc.getBoolean("imagenesPendientes") == true
                    )
                }
            }
            .addOnFailureListener { mensaje = "No pudimos cargar tus documentos." }
    }

    ScreenColumn {
        DocumentsHeader("DOCUMENTOS") { navController.popBackStack() }

        // Copied into a local val so the null check smart-casts; the delegated state property
        // cannot be smart-cast.
        val config = formConfig
        if (config == null) {
            ActionButton("AGREGAR CONTRATO", Icons.Default.Add, AccentOrange, TextOnButton) {
                // A contract presets tipo to "Contrato" and hides the type field; OTRO clears tipo
                // so the user types it.
                formConfig = DocumentFormConfig(DocumentKind.CONTRATO)
                tipo = "Contrato"
                mensaje = null
            }
            ActionButton("AGREGAR OTRO DOCUMENTO", Icons.Default.Add, BackgroundSurface, TextPrimary) {
                formConfig = DocumentFormConfig(DocumentKind.OTRO)
                tipo = ""
                mensaje = null
            }
        } else {
            Section(if (config.kind == DocumentKind.CONTRATO) "NUEVO CONTRATO" else "NUEVO DOCUMENTO") {
                // A contract's type is fixed; any other document names its own.
                if (config.kind == DocumentKind.OTRO) DocumentsTextField(tipo, { tipo = it }, "Tipo de documento")
                DocumentsTextField(detalle, { detalle = it }, "Detalle")
                DocumentsTextField(emisor, { emisor = it }, "Emisor")
                // The date is not parsed or checked; it is stored as typed, trimmed.
                DocumentsTextField(fechaReferencia, { fechaReferencia = it }, "Fecha de referencia (DD/MM/AAAA)")
                ActionButton("GUARDAR DOCUMENTO", Icons.Default.Description, AccentOrange, TextOnButton) {
                    // Only tipo and detalle are required. For a contract tipo is already filled,
                    // so only detalle can fail here.
                    if (tipo.isBlank() || detalle.isBlank()) {
                        mensaje = "Completa el tipo y el detalle del documento."
                        return@ActionButton
                    }
                    // Written with the fields the detail screen reads. datosContexto gets a single
                    // "formulario" entry, and the image fields start empty, not pending, with zero
                    // failures.
                    val data = hashMapOf(
                        "tipo" to tipo.trim(),
                        "detalle" to detalle.trim(),
                        "emisor" to emisor.trim(),
                        "fechaReferencia" to fechaReferencia.trim(),
                        "datosContexto" to mapOf("formulario" to if (config.kind == DocumentKind.CONTRATO) "Contrato" else "Otro documento"),
                        "imagenes" to emptyList<String>(),
                        "imagenesPendientes" to false,
                        "imagenesFallidas" to 0
                    )
                    // A random UUID as the document id means every save creates a new document and
                    // never overwrites an existing one.
                    db.collection("usuarios").document(uid).collection("documentos")
                        .document(UUID.randomUUID().toString())
                        .set(data)
                        .addOnSuccessListener {
                            // Closing the form and clearing the fields happen only after Firestore
                            // confirms the write; on failure everything typed stays in place.
                            formConfig = null
                            detalle = ""
                            emisor = ""
                            fechaReferencia = ""
                            mensaje = "Documento guardado."
                            reload++
                        }
                        .addOnFailureListener { mensaje = "No se pudo guardar el documento." }
                }
                // Cancel hides the form but keeps detalle, emisor and fecha, so they reappear the
                // next time the form opens.
                ActionButton("CANCELAR", Icons.AutoMirrored.Filled.ArrowBack, BackgroundSurface, TextPrimary) {
                    formConfig = null
                }
            }
        }

        mensaje?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }

        // This text also shows while the first load is pending, after a failed load and when
        // nobody is signed in.
        if (documentos.isEmpty()) {
            Text("Aun no tienes documentos registrados.", color = TextSecondary, fontSize = 12.sp)
        }
        documentos.forEach { documento ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(BackgroundSurface)
                    .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
                    .clickable { navController.navigate("documento/${documento.id}") }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(Icons.Default.Description, contentDescription = null, tint = AccentOrange, modifier = Modifier.size(22.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(documento.tipo, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(documento.detalle, color = TextSecondary, fontSize = 12.sp)
                    // Blank parts are dropped, so a blank date with context "Contrato" shows just
                    // "Contrato".
                    Text(
                        listOf(documento.fechaReferencia, documento.contexto).filter { it.isNotBlank() }.joinToString(" - "),
                        color = TextSecondary, fontSize = 11.sp
                    )
                    // Shown when there are images or uploads are pending. For example, 0 images
                    // with pendientes gives "0 imagenes (pendientes)" in the danger color.
                    if (documento.imagenes > 0 || documento.pendientes) {
                        Text(
                            "${documento.imagenes} imagenes" + if (documento.pendientes) " (pendientes)" else "",
                            color = if (documento.pendientes) StateDanger else TextSecondary, fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // The whole screen scrolls as one Column, so every row is composed at once. The padding comes
    // after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF070A0C), BackgroundPrimary, Color(0xFF070A0C))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        content()
    }
}

@Composable
internal fun DocumentsHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = TextPrimary)
        }
        Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // Matches the back button's width so the weighted title stays centred across the row.
        Spacer(Modifier.size(48.dp))
    }
}

@Composable
private fun DocumentsTextField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Single-line fields styled with fieldColors from the despacho screens.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = fieldColors()
    )
}
