package com.example.solarapp.ui.screens.ranking

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.EconomicActivityCatalog
import com.example.solarapp.data.bestMatchFor
import com.example.solarapp.data.resolveEconomicActivity
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.backgroundElevated
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.borderDefault
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.textMuted
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

@Composable
fun RankingScreen(navController: NavHostController) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    val criteria = remember { employerEvaluationCriteria() }
    val industryOptions = remember { EconomicActivityCatalog.activities }
    // The load effect below is keyed on this uid, so a different signed-in user reloads
    // everything.
    val uid = auth.currentUser?.uid
    val publicPrefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    val publicNick = publicPrefs.getString("solar_public_nick", "").orEmpty()
    // A missing or blank stored avatar falls back to the same default value. The nick may stay
    // empty.
    val publicAvatar = publicPrefs.getString("solar_public_avatar", "\uD83D\uDE9B")
        .orEmpty()
        .ifBlank { "\uD83D\uDE9B" }
    var employerName by remember { mutableStateOf("") }
    var employerRut by remember { mutableStateOf("") }
    var hasActiveEmployer by remember { mutableStateOf(false) }
    var countryCode by remember { mutableStateOf("CL") }
    var countryName by remember { mutableStateOf("Chile") }
    var industrySegment by remember { mutableStateOf("") }
    var industryActivityId by remember { mutableStateOf("") }
    // Every criterion starts at 0 (unrated). The map is replaced as a whole, never mutated, so
    // Compose sees each change.
    var scores by remember { mutableStateOf(criteria.associate { it.key to 0 }) }
    var observations by remember { mutableStateOf("") }
    var existingCreatedAt by remember { mutableStateOf<Timestamp?>(null) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // The average counts unrated criteria as 0, so it is only shown or saved once every criterion
    // is rated. For example, scores 5, 4, 4, 4 give 4.25, shown as "4.3/5".
    val average = if (scores.values.isEmpty()) 0.0 else scores.values.average()
    // 0 means unrated, so the form is complete only when every criterion has at least one star. If
    // the criteria list were empty, this would be true and the average 0.0.
    val completed = scores.values.all { it > 0 }

    LaunchedEffect(uid) {
        if (uid == null) {
            loading = false
            hasActiveEmployer = false
            message = "Sesion no disponible"
            return@LaunchedEffect
        }
        loading = true
        message = ""
        // This read runs alongside the employer read and does not hold back the loading flag.
        // Until it succeeds, or if it fails, the country stays at the "CL"/"Chile" defaults, and a
        // save made before then uses them.
        db.collection("usuarios").document(uid).get()
            .addOnSuccessListener { user ->
                countryCode = user.getString("paisCodigo").orEmpty().ifBlank { "CL" }
                countryName = user.getString("paisNombre").orEmpty().ifBlank { "Chile" }
            }

        // The screen only leaves the loading state from this chain, once the employer check and
        // any previous evaluation have been read.
        db.collection("usuarios").document(uid).collection("empleador").document("principal").get()
            .addOnSuccessListener { doc ->
                val employerActive = doc.exists() && doc.getBoolean("vinculoLaboralActivo") != false
                val savedEmployerName = if (employerActive) doc.getString("razonSocial").orEmpty() else ""
                val savedEmployerRut = if (employerActive) doc.getString("rutEmpresa").orEmpty() else ""
                // Evaluating requires both a stored name and a RUT. Otherwise every form field is
                // reset so nothing from an earlier load stays visible.
                if (!employerActive || savedEmployerName.isBlank() || savedEmployerRut.isBlank()) {
                    employerName = ""
                    employerRut = ""
                    hasActiveEmployer = false
                    industrySegment = ""
                    industryActivityId = ""
                    scores = criteria.associate { it.key to 0 }
                    observations = ""
                    existingCreatedAt = null
                    loading = false
                    return@addOnSuccessListener
                }
                employerName = savedEmployerName
                employerRut = savedEmployerRut
                hasActiveEmployer = true
                val employerActivity = doc.getString("giro").orEmpty()
                val matchingActivity = bestMatchFor(industryOptions, employerActivity)
                if (matchingActivity != null) {
                    industrySegment = matchingActivity.name
                    industryActivityId = matchingActivity.id
                } else {
                    industrySegment = ""
                    industryActivityId = ""
                }
                // The evaluation document is keyed by user and RUT, so each user has one
                // evaluation per employer and saving again overwrites it.
                val evaluationId = buildEvaluationDocumentId(uid, savedEmployerRut)
                // With no usable id there is no previous evaluation to load, so the empty form is
                // shown.
                if (evaluationId.isBlank()) {
                    loading = false
                    return@addOnSuccessListener
                }
                db.collection("rankingEmpleadores").document(evaluationId).get()
                    .addOnSuccessListener { rankingDoc ->
                        val savedScores = rankingDoc.get("criterios") as? Map<*, *>
                        if (savedScores != null) {
                            scores = criteria.associate { criterion ->
                                criterion.key to ((savedScores[criterion.key] as? Number)?.toInt() ?: 0).coerceIn(0, 5)
                            }
                        }
                        observations = rankingDoc.getString("observaciones").orEmpty()
                        // A previous evaluation's activity overrides the one matched from the
                        // employer's "giro". If there is no such document, the id becomes empty
                        // and the name falls back to the giro match.
                        industryActivityId = rankingDoc.getString("actividadEconomicaId").orEmpty()
                        industrySegment = rankingDoc.getString("actividadEconomicaNombre").orEmpty()
                            .ifBlank { rankingDoc.getString("segmentoIndustria").orEmpty() }
                            .ifBlank { industrySegment }
                        // An older document may carry only a name. It is matched against the
                        // catalog again so a valid id is restored when possible.
                        if (industryActivityId.isBlank() && industrySegment.isNotBlank()) {
                            bestMatchFor(industryOptions, industrySegment)?.let { match ->
                                industrySegment = match.name
                                industryActivityId = match.id
                            }
                        }
                        // The original creation time is kept so that saving again preserves
                        // "creadoEn" and only "actualizadoEn" changes.
                        existingCreatedAt = rankingDoc.getTimestamp("creadoEn")
                        loading = false
                    }
                    .addOnFailureListener {
                        loading = false
                        message = "No se pudo cargar evaluacion previa"
                    }
            }
            .addOnFailureListener {
                loading = false
                hasActiveEmployer = false
                message = "No se pudo verificar empleador activo"
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0C08), BackgroundPrimary, Color(0xFF0D100A))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Pops back to and including "panel" before navigating, so the back stack keeps a single
        // panel entry instead of growing.
        HeaderBar(onBack = { navController.navigate("panel") { popUpTo("panel") { inclusive = true } } })

        Text(
            "EVALUA A TU EMPLEADOR",
            color = AccentOrange,
            fontSize = 21.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.5.sp,
            textAlign = TextAlign.Center
        )

        if (loading) {
            Spacer(Modifier.height(36.dp))
            CircularProgressIndicator(color = AccentOrange)
        } else {
            // Without an active employer the form is hidden entirely, and only load errors are
            // shown under the notice.
            if (!hasActiveEmployer) {
                NoEmployerEvaluationState()
                if (message.isNotBlank()) {
                    Text(message, color = StateDanger, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            } else {
                RankingCard {
                    EmployerAutocompleteField(
                        value = employerName,
                        onValueChange = { employerName = it; employerRut = "" },
                        placeholder = "Nombre del empleador",
                        options = EmployerCatalog.companies,
                        onSelected = {
                            employerName = it.name
                            employerRut = it.rut
                        }
                    )
                    RankingTextField(employerRut, { employerRut = formatChileanRut(it) }, "RUT (opcional)")
                    IndustryAutocompleteField(
                        industrySegment,
                        industryActivityId,
                        industryOptions
                    ) { industrySegment = it; industryActivityId = it }
                }

                RankingCard {
                    Text("Criterios de evaluacion", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    // Positions are shown 1-based. Each change writes a new map so the average and
                    // the completed flag update.
                    criteria.forEachIndexed { index, criterion ->
                        CriterionRatingRow(
                            position = index + 1,
                            label = criterion.label,
                            value = scores[criterion.key] ?: 0,
                            onValueChange = { value ->
                                scores = scores.toMutableMap().apply { put(criterion.key, value) }
                            }
                        )
                    }
                }

                RankingCard {
                    Text("Observaciones", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    RankingTextField(observations, { observations = it }, "Comentarios sobre el empleador")
                }

                RankingCard {
                    Text("Resultado", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    ResultLine("Puntuacion general", if (completed) "${"%.1f".format(average)}/5" else "Pendiente")
                    ResultLine("Promedio de estrellas", if (completed) "%.1f".format(average) else "Completa todos los criterios")
                    Button(
                        onClick = {
                            if (uid == null) {
                                // The checks run in this order: session, registered employer with
                                // a RUT, activity from the list, all criteria rated, document id.
                                // Each one stops with its own message.
                                message = "Sesion no disponible"
                                return@Button
                            }
                            if (!hasActiveEmployer || employerName.isBlank() || employerRut.isBlank()) {
                                // The RUT is checked here too because it can be cleared by editing
                                // the name, or be blank for a catalog entry.
                                message = "Debes registrar a tu empleador antes de realizar una evaluacion"
                                return@Button
                            }
                            val selectedActivity = resolveEconomicActivity(industrySegment, industryActivityId, industryOptions)
                            if (selectedActivity == null) {
                                // The activity must resolve to a catalog entry; free text that
                                // matches nothing is rejected.
                                message = "Selecciona una actividad economica desde la lista"
                                return@Button
                            }
                            if (!completed) {
                                message = "Completa todos los criterios con estrellas"
                                return@Button
                            }
                            val evaluationId = buildEvaluationDocumentId(uid, employerRut)
                            if (evaluationId.isBlank()) {
                                message = "No se pudo identificar la evaluacion del empleador"
                                return@Button
                            }
                            saving = true
                            message = ""
                            val now = Timestamp.now()
                            val normalizedEmployerRut = cleanEvaluationId(employerRut)
                            // Groups evaluations of the same company per country
                            val aggregateId = "${countryCode}_$normalizedEmployerRut"
                            val createdAt = existingCreatedAt
                            val data = hashMapOf(
                                "uid" to uid,
                                "autorNick" to publicNick,
                                "autorAvatar" to publicAvatar,
                                "empresaId" to normalizedEmployerRut,
                                "empresaAggregateId" to aggregateId,
                                "empleadorNombre" to employerName,
                                "empleadorRut" to employerRut,
                                "criterios" to scores,
                                "puntajeGeneral" to average,
                                "promedioEstrellas" to average,
                                "actividadEconomicaId" to selectedActivity.id,
                                "actividadEconomicaNombre" to selectedActivity.name,
                                "actividadEconomicaOrigen" to selectedActivity.source,
                                "segmentoIndustria" to selectedActivity.name,
                                "segmentoIndustriaKey" to selectedActivity.id,
                                "paisCodigo" to countryCode,
                                "paisNombre" to countryName,
                                "observaciones" to observations.trim(),
                                "creadoEn" to (createdAt ?: now),
                                "actualizadoEn" to now,
                                "activa" to true,
                                "fuente" to "android_app"
                            )
                            db.collection("rankingEmpleadores").document(evaluationId).set(data)
                                .addOnSuccessListener {
                                    // After the first successful save this holds the time just
                                    // written. Later saves in the same session then keep it as
                                    // "creadoEn".
                                    existingCreatedAt = existingCreatedAt ?: now
                                    saving = false
                                    message = "Evaluacion guardada"
                                }
                                .addOnFailureListener {
                                    // On failure the button is enabled again and the form keeps
                                    // its values, so the user can retry.
                                    saving = false
                                    message = "No se pudo guardar evaluacion"
                                }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !saving,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
                    ) {
                        // While a save is pending the button shows a spinner and stays disabled,
                        // which prevents overlapping writes.
                        if (saving) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = TextOnButton, strokeWidth = 2.dp)
                        } else {
                            Text("GUARDAR EVALUACION", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    // Sharing needs only a complete rating; it does not require the evaluation to
                    // be saved first.
                    Button(
                        onClick = {
                            shareEmployerEvaluation(context, employerName, industrySegment, average, countryName, publicNick, publicAvatar)
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = completed,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BackgroundSurface, contentColor = TextPrimary)
                    ) {
                        Text("COMPARTIR PUNTUACION", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // A message is styled as success only when it contains "guardada", meaning the
                // saved confirmation; all other messages use the danger color.
                if (message.isNotBlank()) {
                    Text(
                        message,
                        color = if (message.contains("guardada", ignoreCase = true)) StateSuccess else StateDanger,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}


@Composable
private fun CriterionRatingRow(position: Int, label: String, value: Int, onValueChange: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$position. $label", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        StarRatingInput(value, onValueChange)
    }
}

@Composable
private fun NoEmployerEvaluationState() {
    RankingCard {
        Text(
            "Para evaluar a tu empleador primero debes registrar a tu empleador actual en la seccion Te evaluamos",
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            "Esta evaluacion queda disponible para futuros empleadores en el ranking.",
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ResultLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label.uppercase(), color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, modifier = Modifier.weight(1f))
        Text(value, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Shared card container: rounded, bordered, padded, with 12dp between children.
 */
@Composable
private fun RankingCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(backgroundElevated)
            .border(1.dp, borderDefault, RoundedCornerShape(10.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
private fun HeaderBar(onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(backgroundElevated).border(1.dp, borderDefault, RoundedCornerShape(8.dp))
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = AccentOrange, modifier = Modifier.size(15.dp))
        }
        Text("SOLAR WORK", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    }
}

/**
 * Autocomplete entry pairing a display name with a RUT. The RUT may be empty.
 */
@Stable
private data class EmployerCompany(val name: String, val rut: String)

/**
 * Static suggestion list for the employer field. Entries with an empty RUT fill only the name, so
 * a RUT must still be typed before saving.
 */
private object EmployerCatalog {
    val companies = listOf(
        EmployerCompany("Autofin", ""),
        EmployerCompany("Siete minerales", ""),
        EmployerCompany("Secomar S.A", "76114040-2"),
        EmployerCompany("Salmones Austral", "76666666-6"),
        EmployerCompany("Agrosuper", "96572800-7"),
        EmployerCompany("CMPC", "99500840-8"),
        EmployerCompany("Celulosa Arauco", "96627300-5"),
        EmployerCompany("Codelco", "61702000-3"),
        EmployerCompany("SQM", "93007000-9"),
        EmployerCompany("Antofagasta Minerals", "96802680-K"),
        EmployerCompany("Banco de Chile", "97030000-7"),
        EmployerCompany("Banco Santander Chile", "97036000-K"),
        EmployerCompany("Banco Estado", "90635000-9"),
        EmployerCompany("Cencosud", "93834000-5"),
        EmployerCompany("Falabella", "90749000-9"),
        EmployerCompany("Ripley Chile", "96545310-K"),
        EmployerCompany("Entel", "92580000-7"),
        EmployerCompany("Movistar Chile", "96799210-9"),
        EmployerCompany("Copec", "90160000-7"),
        EmployerCompany("Colbun", "96505760-9"),
        EmployerCompany("Enel Chile", "94271000-3"),
        EmployerCompany("Enel Generacion Chile", "76536298-9"),
        EmployerCompany("Enel Distribucion Chile", "76179229-8"),
        EmployerCompany("AES Gener", "96806980-2"),
        EmployerCompany("Engie Energia Chile", "76536353-5"),
        EmployerCompany("Colbun Sustainable Energy", "77884141-7"),
        EmployerCompany("LUN Solar", "76368935-0"),
        EmployerCompany("Prosolia Energy", "76747868-2"),
        EmployerCompany("Solarpack Chile", "77769361-1"),
        EmployerCompany("Atlas Renewable Energy", "76155184-7"),
        EmployerCompany("Skyleaf", "76183149-K"),
        EmployerCompany("Solvix", "78303260-5"),
        EmployerCompany("SMA Chile", "76487471-4"),
        EmployerCompany("JUPITER Energia Chile", "77919380-K"),
        EmployerCompany("MIRANTE", "77651376-7"),
        EmployerCompany("Eccosolar", "76454604-0"),
        EmployerCompany("Fintual", "76401470-8"),
        EmployerCompany("Buk", "76772208-9"),
        EmployerCompany("Cornershop", "76429465-7"),
        EmployerCompany("Rappi Chile", "76560519-0"),
        EmployerCompany("Global 66", "76747671-K")
    )
}



/**
 * Normalizes a RUT into an id fragment. It trims, uppercases with Locale.ROOT so the result does
 * not depend on the device language, replaces each non-alphanumeric character with "_", then
 * strips leading and trailing "_". For example, " 12.345.678-k " becomes "12_345_678_K", and "-5-"
 * becomes "5". The result feeds "empresaId" and the country-prefixed aggregate id.
 */
private fun cleanEvaluationId(value: String): String {
    return value.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "_").trim('_')
}
