/*
 * Records the reception of a vehicle unit and lists past receptions. The form keeps one state per
 * field. ExpirationField runs expirationStatus on each date as the user types to show a colored
 * status, and the save button computes the same messages again and stores them next to the dates.
 * A save writes a new document with a random id and a creadoEn time, clears the form and
 * increments reload, which reruns the LaunchedEffect read. Stored messages are fixed when saving,
 * so listed rows show the day counts from the save day, not from today.
 */
package com.example.solarapp.ui.screens.equipos

import com.example.solarapp.ui.screens.documentos.DocumentsHeader
import com.example.solarapp.ui.screens.documentos.ScreenColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.ui.screens.despacho.DatePickerField
import com.example.solarapp.ui.screens.despacho.LabeledInput
import com.example.solarapp.ui.screens.despacho.parseInputDate
import com.example.solarapp.ui.screens.turno.formatTimestamp
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.StateWarning
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Private to this file, so only code here can construct it; days may be null.
 */
private data class ExpirationStatus(
    val message: String,
    val color: Color,
    val days: Int?,
    val state: String
)

/**
 * File-private, so nothing outside this file can build or read it.
 */
private data class ImageUploadResult(
    val refs: List<String>,
    val failedImages: Int,
    val errorMessage: String
)

/**
 * Private to this file. Dates and anio are plain Strings, never parsed here; imagenes is stored
 * separately from imageRefs, not computed from it.
 */
private data class RecepcionEquipoResumen(
    val id: String,
    val tipoUnidad: String,
    val tipoVehiculo: String,
    val patente: String,
    val marca: String,
    val modelo: String,
    val anio: String,
    val revisionTecnicaVencimiento: String,
    val revisionTecnicaMensaje: String,
    val permisoCirculacionVencimiento: String,
    val permisoCirculacionMensaje: String,
    val seguroObligatorioVencimiento: String,
    val seguroObligatorioMensaje: String,
    val observaciones: String,
    val fechaRecepcion: String,
    val imagenes: Int,
    val imageRefs: List<String>
)

/**
 * Equipment reception: the unit's data and its three expiry dates, each with its status, saved to
 * usuarios/{uid}/recepcionesEquipos and listed back newest first.
 */
@Composable
fun EquiposScreen(navController: NavHostController) {
    val db = remember { FirebaseFirestore.getInstance() }
    /**
     * Empty when nobody is signed in; the load effect then skips the read.
     */
    val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    var recepciones by remember { mutableStateOf<List<RecepcionEquipoResumen>>(emptyList()) }
    var tipoUnidad by remember { mutableStateOf("") }
    var tipoVehiculo by remember { mutableStateOf("") }
    var patente by remember { mutableStateOf("") }
    var marca by remember { mutableStateOf("") }
    var modelo by remember { mutableStateOf("") }
    var anio by remember { mutableStateOf("") }
    var revisionTecnica by remember { mutableStateOf("") }
    var permisoCirculacion by remember { mutableStateOf("") }
    var seguroObligatorio by remember { mutableStateOf("") }
    var observaciones by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    /**
     * Used only as an effect key; incrementing it after a save forces a fresh read.
     */
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(uid, reload) {
        if (uid.isBlank()) return@LaunchedEffect
        db.collection("usuarios").document(uid).collection("recepcionesEquipos").get()
            .addOnSuccessListener { snapshot ->
                recepciones = snapshot.documents.sortedByDescending { it.getLong("creadoEn") ?: 0L }.map { doc ->
                    val imageRefs = (doc.get("imageRefs") as? List<*>)?.map { it.toString() }.orEmpty()
                    RecepcionEquipoResumen(
                        id = doc.id,
                        tipoUnidad = doc.getString("tipoUnidad").orEmpty(),
                        tipoVehiculo = doc.getString("tipoVehiculo").orEmpty(),
                        patente = doc.getString("patente").orEmpty(),
                        marca = doc.getString("marca").orEmpty(),
                        modelo = doc.getString("modelo").orEmpty(),
                        anio = doc.getString("anio").orEmpty(),
                        revisionTecnicaVencimiento = doc.getString("revisionTecnicaVencimiento").orEmpty(),
                        revisionTecnicaMensaje = doc.getString("revisionTecnicaMensaje").orEmpty(),
                        permisoCirculacionVencimiento = doc.getString("permisoCirculacionVencimiento").orEmpty(),
                        permisoCirculacionMensaje = doc.getString("permisoCirculacionMensaje").orEmpty(),
                        seguroObligatorioVencimiento = doc.getString("seguroObligatorioVencimiento").orEmpty(),
                        seguroObligatorioMensaje = doc.getString("seguroObligatorioMensaje").orEmpty(),
                        observaciones = doc.getString("observaciones").orEmpty(),
                        fechaRecepcion = doc.getString("fechaRecepcion").orEmpty(),
                        imagenes = doc.getLong("imagenes")?.toInt() ?: 0,
                        imageRefs = imageRefs
                    )
                }
            }
            .addOnFailureListener { mensaje = "No pudimos cargar las recepciones." }
    }

    ScreenColumn {
        DocumentsHeader("RECEPCION DE EQUIPOS") { navController.popBackStack() }

        EquiposCard {
            Text("UNIDAD", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
            LabeledInput(label = "Tipo de unidad", value = tipoUnidad, onValueChange = { tipoUnidad = it })
            LabeledInput(label = "Tipo de vehiculo", value = tipoVehiculo, onValueChange = { tipoVehiculo = it })
            // Uppercased on every keystroke, so "ab12" is held and saved as "AB12".
            LabeledInput(label = "Patente", value = patente, onValueChange = { patente = it.uppercase() })
            LabeledInput(label = "Marca", value = marca, onValueChange = { marca = it })
            LabeledInput(label = "Modelo", value = modelo, onValueChange = { modelo = it })
            // Keeps only digits and at most four of them, so typing "1x23456" leaves "1234".
            LabeledInput(label = "Anio", value = anio, onValueChange = { anio = it.filter(Char::isDigit).take(4) })
        }

        EquiposCard {
            Text("VENCIMIENTOS", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
            // Each date field shows its live status under it, recomputed on every recomposition.
            ExpirationField(revisionTecnica, { revisionTecnica = it }, "Revision tecnica (DD/MM/AAAA)")
            ExpirationField(permisoCirculacion, { permisoCirculacion = it }, "Permiso de circulacion (DD/MM/AAAA)")
            ExpirationField(seguroObligatorio, { seguroObligatorio = it }, "Seguro obligatorio (DD/MM/AAAA)")
            LabeledInput(label = "Observaciones", value = observaciones, onValueChange = { observaciones = it })
        }

        Button(
            onClick = {
                if (patente.isBlank()) {
                    mensaje = "Ingresa la patente de la unidad."
                    return@Button
                }
                val now = System.currentTimeMillis()
                val data = hashMapOf(
                    "tipoUnidad" to tipoUnidad.trim(),
                    "tipoVehiculo" to tipoVehiculo.trim(),
                    "patente" to patente.trim(),
                    "marca" to marca.trim(),
                    "modelo" to modelo.trim(),
                    "anio" to anio,
                    "revisionTecnicaVencimiento" to revisionTecnica.trim(),
                    "revisionTecnicaMensaje" to expirationStatus(revisionTecnica).message,
                    "permisoCirculacionVencimiento" to permisoCirculacion.trim(),
                    "permisoCirculacionMensaje" to expirationStatus(permisoCirculacion).message,
                    "seguroObligatorioVencimiento" to seguroObligatorio.trim(),
                    "seguroObligatorioMensaje" to expirationStatus(seguroObligatorio).message,
                    "observaciones" to observaciones.trim(),
                    "fechaRecepcion" to formatTimestamp(now),
                    "creadoEn" to now
                )
                db.collection("usuarios").document(uid).collection("recepcionesEquipos")
                    .document(UUID.randomUUID().toString())
                    .set(data)
                    .addOnSuccessListener {
                        // Everything is cleared only after the write succeeds; on failure the
                        // typed values stay and only the message changes.
                        tipoUnidad = ""
                        tipoVehiculo = ""
                        patente = ""
                        marca = ""
                        modelo = ""
                        anio = ""
                        revisionTecnica = ""
                        permisoCirculacion = ""
                        seguroObligatorio = ""
                        observaciones = ""
                        mensaje = "Recepcion guardada."
                        // Triggers the reload so the new reception appears at the top of the list.
                        reload++
                    }
                    .addOnFailureListener { mensaje = "No se pudo guardar la recepcion." }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
        ) {
            Icon(Icons.Default.LocalShipping, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text("GUARDAR RECEPCION", fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }

        mensaje?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }

        // This text also shows while the first load is pending, after a failed load and when
        // nobody is signed in.
        if (recepciones.isEmpty()) {
            Text("Aun no tienes recepciones registradas.", color = TextSecondary, fontSize = 12.sp)
        }
        recepciones.forEach { recepcion ->
            EquiposCard {
                // Blank parts are dropped, e.g. plate "AB12", blank brand, model "X" and blank
                // year give "AB12 - X".
                Text(
                    listOf(recepcion.patente, recepcion.marca, recepcion.modelo, recepcion.anio).filter { it.isNotBlank() }.joinToString(" - "),
                    color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    listOf(recepcion.tipoUnidad, recepcion.tipoVehiculo, recepcion.fechaRecepcion).filter { it.isNotBlank() }.joinToString(" - "),
                    color = TextSecondary, fontSize = 12.sp
                )
                // Shows the stored date and stored message side by side; a blank date gives just
                // the label followed by "Sin fecha registrada".
                Text("Revision tecnica: ${recepcion.revisionTecnicaVencimiento} ${recepcion.revisionTecnicaMensaje}", color = TextSecondary, fontSize = 11.sp)
                Text("Permiso de circulacion: ${recepcion.permisoCirculacionVencimiento} ${recepcion.permisoCirculacionMensaje}", color = TextSecondary, fontSize = 11.sp)
                Text("Seguro obligatorio: ${recepcion.seguroObligatorioVencimiento} ${recepcion.seguroObligatorioMensaje}", color = TextSecondary, fontSize = 11.sp)
                if (recepcion.observaciones.isNotBlank()) Text(recepcion.observaciones, color = TextSecondary, fontSize = 11.sp)
                // The count comes from the stored imagenes field and is shown only when above
                // zero.
                if (recepcion.imagenes > 0) Text("${recepcion.imagenes} imagenes", color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Status of an expiry date typed as DD/MM/AAAA: expired before today, near within 30 days, valid
 * after that; a blank or unreadable date has no days.
 */
private fun expirationStatus(value: String, today: LocalDate = LocalDate.now()): ExpirationStatus {
    // A blank date is not an error: it gets no day count and the state "sin_fecha".
    if (value.isBlank()) return ExpirationStatus("Sin fecha registrada", TextSecondary, null, "sin_fecha")
    // An unreadable date gets the state "invalida", which ExpirationField turns into an error
    // outline.
    val date = parseInputDate(value) ?: return ExpirationStatus("Fecha invalida", StateDanger, null, "invalida")
    // Positive for future dates, zero for today and negative for past ones. A date 10 days ahead
    // gives 10, "Por vencer en 10 dias"; 5 days back gives -5, "Vencido hace 5 dias".
    val days = ChronoUnit.DAYS.between(today, date).toInt()
    return when {
        days < 0 -> ExpirationStatus("Vencido hace ${-days} dias", StateDanger, days, "vencido")
        // The 30-day limit is inclusive: 30 days is still "por_vencer", and 31 is "vigente". Today
        // itself gives "Por vencer en 0 dias".
        days <= 30 -> ExpirationStatus("Por vencer en $days dias", StateWarning, days, "por_vencer")
        else -> ExpirationStatus("Vigente, vence en $days dias", StateSuccess, days, "vigente")
    }
}

@Composable
private fun ExpirationField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Uses the default LocalDate.now(), so the status follows the device date at each
    // recomposition.
    val status = expirationStatus(value)
    // Only an unreadable date marks the field as an error; a blank one does not.
    DatePickerField(value = value, label = label, onValueChange = onValueChange, isError = status.state == "invalida")
    Text(status.message, color = status.color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun EquiposCard(content: @Composable () -> Unit) {
    // Same surface, border and rounded shape as the document rows, laid out as a column with 10 dp
    // gaps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        content()
    }
}
