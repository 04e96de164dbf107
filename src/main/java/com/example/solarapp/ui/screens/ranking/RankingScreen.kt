/*
 * Shows a form where the signed-in user rates the employer stored under their Firestore user
 * document on twelve fixed criteria, picks an economic activity from a catalog, adds observations,
 * saves the result and can share the score as plain text. RankingScreen keeps every form value in
 * remembered Compose state. A LaunchedEffect keyed on the user id fills that state from Firestore
 * reads: the profile for the country, the employer record and then any previous evaluation. The
 * save button checks the state before writing one document per user and employer, while the
 * smaller composables only render values and report taps through callbacks.
 */
package com.example.solarapp.ui.screens.ranking

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.example.solarapp.data.EconomicActivity
import com.example.solarapp.data.EconomicActivityCatalog
import com.example.solarapp.data.bestMatchFor
import com.example.solarapp.data.matchesQuery
import com.example.solarapp.data.resolveEconomicActivity
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.backgroundElevated
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.borderDefault
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun RankingScreen(navController: NavHostController) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    // Built once per composition; the list order sets the number shown beside each criterion, and
    // its keys become the keys of the scores map saved under criterios.
    val criteria = remember { employerEvaluationCriteria() }
    // The full activity catalog feeds both the dropdown and the best-match lookups used while
    // loading.
    val industryOptions = remember { EconomicActivityCatalog.activities }
    // Read again on every recomposition, so signing out yields null and restarts the loading
    // effect below through its null branch.
    val uid = auth.currentUser?.uid
    val publicPrefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    // Stays empty when no public nick was stored; an empty nick is still saved as autorNick but is
    // left out of the shared text.
    val publicNick = publicPrefs.getString("solar_public_nick", "").orEmpty()
    // The escaped literal is the fallback both when the preference is missing and when it holds
    // only blanks, so the avatar written to Firestore and used in sharing is never empty.
    val publicAvatar = publicPrefs.getString("solar_public_avatar", "\uD83D\uDE9B")
        .orEmpty()
        .ifBlank { "\uD83D\uDE9B" }
    // Name and RUT exactly as stored on the employer record; the RUT is shown and saved raw as
    // empleadorRut, while document ids and company keys use its cleaned form.
    var employerName by remember { mutableStateOf("") }
    var employerRut by remember { mutableStateOf("") }
    // Gates the whole form: while false, only the no-employer card and any message are shown, and
    // the save button refuses to write.
    var hasActiveEmployer by remember { mutableStateOf(false) }
    // Country defaults apply until the profile read returns, and stay if that read fails or has
    // blank fields; both values end up in the saved document, and the code also goes into the
    // aggregate key.
    var countryCode by remember { mutableStateOf("CL") }
    var countryName by remember { mutableStateOf("Chile") }
    // Display name and catalog id of the chosen activity; the load code and the dropdown mostly
    // update them as a pair, and save resolves the pair against the catalog before writing.
    var industrySegment by remember { mutableStateOf("") }
    var industryActivityId by remember { mutableStateOf("") }
    // Maps every criterion key to 0 at the start; 0 means not rated yet, and 1 to 5 are star
    // counts.
    var scores by remember { mutableStateOf(criteria.associate { it.key to 0 }) }
    var observations by remember { mutableStateOf("") }
    // Creation time of an evaluation already in Firestore, or null when none was loaded; save
    // reuses it so creadoEn keeps the first save time.
    var existingCreatedAt by remember { mutableStateOf<Timestamp?>(null) }
    // Starts true so the spinner shows until a load callback finishes; each terminal path below
    // sets it back to false.
    var loading by remember { mutableStateOf(true) }
    // True while a write is in flight; it disables the save button so a second tap cannot start
    // another write.
    var saving by remember { mutableStateOf(false) }
    // Shared by load and save feedback; the text itself picks its colour further down, since only
    // a message containing guardada is shown as success.
    var message by remember { mutableStateOf("") }

    // Averages all criteria, zeros included, so the value only means something once completed is
    // true. For example, ten 4s and two 5s give 50/12 = 4.166..., which is shown as 4.2. The empty
    // check guards average(), which returns NaN for no values.
    val average = if (scores.values.isEmpty()) 0.0 else scores.values.average()
    // True only when every criterion has at least one star; it switches the result lines from
    // placeholders to numbers, lets the save go through and enables sharing.
    val completed = scores.values.all { it > 0 }

    // Reruns whenever uid changes, including on sign-out, which clears the employer flag and
    // reports the missing session.
    LaunchedEffect(uid) {
        if (uid == null) {
            loading = false
            hasActiveEmployer = false
            message = "Sesion no disponible"
            return@LaunchedEffect
        }
        // Cleared before reading so an earlier error text does not stay next to the spinner.
        loading = true
        message = ""
        // This country read runs alongside the employer read below, and neither waits for the
        // other; with no failure listener, a failed read leaves the defaults in place.
        db.collection("usuarios").document(uid).get()
            .addOnSuccessListener { user ->
                countryCode = user.getString("paisCodigo").orEmpty().ifBlank { "CL" }
                countryName = user.getString("paisNombre").orEmpty().ifBlank { "Chile" }
            }

        // The employer record lives in a fixed principal document under the user; the evaluation
        // is only loaded after this read finds an active employer with both a name and a RUT.
        db.collection("usuarios").document(uid).collection("empleador").document("principal").get()
            .addOnSuccessListener { doc ->
                val employerActive = doc.exists() && doc.getBoolean("vinculoLaboralActivo") != false
                val savedEmployerName = if (employerActive) doc.getString("razonSocial").orEmpty() else ""
                val savedEmployerRut = if (employerActive) doc.getString("rutEmpresa").orEmpty() else ""
                // Any failed condition puts the whole form back to its initial values and stops
                // loading, so an employer or scores loaded for an earlier uid are not kept.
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
                // The free-text business activity on the employer record is matched against the
                // catalog to preselect the dropdown; with no match, both fields stay blank for the
                // user to choose.
                val employerActivity = doc.getString("giro").orEmpty()
                val matchingActivity = industryOptions.bestMatchFor(employerActivity)
                if (matchingActivity != null) {
                    industrySegment = matchingActivity.name
                    industryActivityId = matchingActivity.id
                } else {
                    industrySegment = ""
                    industryActivityId = ""
                }
                // Built the same way as on save, so this reads back exactly the document a save
                // writes.
                val evaluationId = buildEvaluationDocumentId(uid, savedEmployerRut)
                // Blank only when both the uid and the cleaned RUT are blank; then there is
                // nothing to look up, and the form keeps its current values.
                if (evaluationId.isBlank()) {
                    loading = false
                    return@addOnSuccessListener
                }
                // A missing evaluation document still reports success: its fields read as null, so
                // the scores keep their current values, observations become empty and creadoEn
                // stays unset.
                db.collection("rankingEmpleadores").document(evaluationId).get()
                    .addOnSuccessListener { rankingDoc ->
                        val savedScores = rankingDoc.get("criterios") as? Map<*, *>
                        if (savedScores != null) {
                            // Each criterion key is read from the saved map and clamped: a saved 7
                            // becomes 5, a -1 becomes 0, and a missing key or a non-number becomes
                            // 0. Saved keys that are not criteria are dropped.
                            scores = criteria.associate { criterion ->
                                criterion.key to ((savedScores[criterion.key] as? Number)?.toInt() ?: 0).coerceIn(0, 5)
                            }
                        }
                        observations = rankingDoc.getString("observaciones").orEmpty()
                        // The saved id replaces the one matched from the employer activity, even
                        // when it is blank. The name falls back from the saved activity name, to
                        // the saved segment, to the name matched earlier.
                        industryActivityId = rankingDoc.getString("actividadEconomicaId").orEmpty()
                        industrySegment = rankingDoc.getString("actividadEconomicaNombre").orEmpty()
                            .ifBlank { rankingDoc.getString("segmentoIndustria").orEmpty() }
                            .ifBlank { industrySegment }
                        // A name without an id, as in a document holding only the segment field,
                        // is matched against the catalog again so the dropdown can highlight an
                        // option; with no match, the name stays and the id stays blank.
                        if (industryActivityId.isBlank() && industrySegment.isNotBlank()) {
                            industryOptions.bestMatchFor(industrySegment)?.let { match ->
                                industrySegment = match.name
                                industryActivityId = match.id
                            }
                        }
                        // Null when the document has no creadoEn, so the next save stamps a fresh
                        // creation time.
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

    // The whole screen scrolls as one column, so the twelve rating rows and the cards below them
    // stay reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0C08), BackgroundPrimary, Color(0xFF0D100A))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Back navigates to panel and pops up to and including any existing panel entry, so the
        // stack ends with a single fresh panel rather than a second copy on top.
        HeaderBar(onBack = { navController.navigate("panel") { popUpTo("panel") { inclusive = true } } })

        Text(
            "EVALUA A TU EMPLEADOR",
            color = AccentOrange,
            fontSize = 21.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.5.sp,
            textAlign = TextAlign.Center
        )

        // While loading, only the header, the title and a spinner render, so no part of the form
        // shows half-loaded state.
        if (loading) {
            Spacer(Modifier.height(36.dp))
            CircularProgressIndicator(color = AccentOrange)
        } else {
            // The load message is shown here as well, because the message text further down is
            // rendered only inside the form branch.
            if (!hasActiveEmployer) {
                NoEmployerEvaluationState()
                if (message.isNotBlank()) {
                    Text(message, color = StateDanger, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            } else {
                RankingCard {
                    Text("Empleador evaluado", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    RegisteredEmployerLabel(
                        employerName = employerName,
                        employerRut = employerRut
                    )
                    // The picker only reports a chosen catalog entry; the remembered onSelect
                    // lambda writes both name and id, and typing in the dialog search box never
                    // changes them.
                    EconomicActivityDropdownField(
                        value = industrySegment,
                        selectedId = industryActivityId,
                        options = industryOptions,
                        label = "Actividad economica o segmento industrial",
                        placeholder = "Seleccionar actividad economica",
                        onSelect = remember {
                            { activity: EconomicActivity ->
                                industrySegment = activity.name
                                // Name and id are always written together, so the dropdown's value and
                                // selectedId never point at different activities.
                                industryActivityId = activity.id
                            }
                        }
                    )
                }

                RankingCard {
                    Text("Criterios de evaluacion", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    // Rows are numbered from 1. Each tap assigns a fresh copy of the scores map
                    // with one key replaced; assigning a new map rather than changing the old one
                    // is what lets Compose see the change and recompose.
                    criteria.forEachIndexed { index, criterion ->
                        CriterionRatingRow(
                            number = index + 1,
                            label = criterion.label,
                            score = scores[criterion.key] ?: 0,
                            onScoreChange = { value ->
                                scores = scores.toMutableMap().apply { put(criterion.key, value) }
                            }
                        )
                    }
                }

                RankingCard {
                    Text("Observaciones", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    // Observations are kept as typed and are only trimmed when saved.
                    RankingTextField(observations, { observations = it }, "Comentarios sobre el empleador")
                }

                RankingCard {
                    Text("Resultado", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    // Both lines show the same average; until every criterion is rated, they show
                    // placeholder text instead of a number built from zeros.
                    ResultLine("Puntuacion general", if (completed) "${"%.1f".format(average)}/5" else "Pendiente")
                    ResultLine("Promedio de estrellas", if (completed) "%.1f".format(average) else "Completa todos los criterios")
                    // The checks run in a fixed order (session, employer, activity, completeness,
                    // document id), and the first failure sets its message and stops before any
                    // write. A passing save sends a full document: the scores map, the average
                    // under both score fields, the resolved activity under both its activity and
                    // segment fields, the country, the public nick and avatar, and the trimmed
                    // observations.
                    Button(
                        onClick = {
                            if (uid == null) {
                                message = "Sesion no disponible"
                                return@Button
                            }
                            if (!hasActiveEmployer || employerName.isBlank() || employerRut.isBlank()) {
                                // The RUT is checked here too, as on load: the document id is built
                                // from it.
                                message = "Debes registrar a tu empleador antes de realizar una evaluacion"
                                return@Button
                            }
                            val selectedActivity = resolveEconomicActivity(industrySegment, industryActivityId, industryOptions)
                            if (selectedActivity == null) {
                                // A null from resolveEconomicActivity for the current name and id
                                // stops the save, so only an activity that resolves against the
                                // catalog is written; its id, name and source are what get saved.
                                message = "Selecciona una actividad economica desde la lista"
                                return@Button
                            }
                            if (!completed) {
                                // Guards the write directly, since the save button is enabled
                                // whether or not every criterion is rated.
                                message = "Completa todos los criterios con estrellas"
                                return@Button
                            }
                            val evaluationId = buildEvaluationDocumentId(uid, employerRut)
                            if (evaluationId.isBlank()) {
                                // Reached only if both the uid and the cleaned RUT are blank;
                                // otherwise the id joins them, as in abc_12345678K.
                                message = "No se pudo identificar la evaluacion del empleador"
                                return@Button
                            }
                            saving = true
                            message = ""
                            val now = Timestamp.now()
                            val normalizedEmployerRut = employerRut.cleanRut()
                            // Groups evaluations of the same company per country
                            val aggregateId = "${countryCode}_$normalizedEmployerRut"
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
                                "creadoEn" to (existingCreatedAt ?: now),
                                "actualizadoEn" to now,
                                "activa" to true,
                                "fuente" to "android_app"
                            )
                            db.collection("rankingEmpleadores").document(evaluationId).set(data)
                                .addOnSuccessListener {
                                    // set replaces the whole document, so every write carries
                                    // creadoEn. Keeping the first value here means later saves in
                                    // this session, and saves after a reload, keep the original
                                    // creation time while actualizadoEn moves forward.
                                    existingCreatedAt = existingCreatedAt ?: now
                                    saving = false
                                    message = "Evaluacion guardada"
                                }
                                .addOnFailureListener {
                                    // The form keeps its values after a failed write, so tapping
                                    // save again retries with the same data.
                                    saving = false
                                    message = "No se pudo guardar evaluacion"
                                }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !saving,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentOrange, contentColor = TextOnButton)
                    ) {
                        // The spinner replaces the label while saving and, together with enabled =
                        // !saving, shows that the tap was taken.
                        if (saving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = TextOnButton,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.size(8.dp))
                            Text("GUARDAR EVALUACION", fontSize = 12.sp, fontWeight = FontWeight.Black)
                        }
                    }

                    // Sharing needs no save first; it sends the values currently on screen and is
                    // enabled only once every criterion is rated.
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

                // The colour is chosen from the text: only the success message contains guardada,
                // so any new success text must contain it, and no error text may.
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


// Criterion rating row: a numbered label above a row of five tappable stars and a text score.
@Composable
private fun CriterionRatingRow(
    number: Int,
    label: String,
    score: Int,
    onScoreChange: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(10.dp)
    ) {
        Text("$number. $label", color = TextPrimary, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping star n sets the score to n, so tapping star 3 on a score of 5 lowers it to
            // 3, and no tap returns a row to 0. Stars up to the score are filled and tinted.
            for (value in 1..5) {
                Icon(
                    imageVector = if (value <= score) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "$value estrellas",
                    tint = if (value <= score) AccentOrange else TextSecondary,
                    modifier = Modifier
                        .size(31.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onScoreChange(value) }
                        .padding(2.dp)
                )
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = if (score > 0) "$score/5" else "0/5",
                color = if (score > 0) AccentOrange else TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * Shown instead of the form when no active employer with both a name and a RUT was found, or when
 * the employer read failed.
 */
@Composable
private fun NoEmployerEvaluationState() {
    RankingCard {
        Text(
            text = "Sin empleador registrado",
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "Esta cuenta personal todavía no tiene una empresa asociada. El ranking y los comentarios corporativos se calcularán cuando se registre un empleador.",
            color = TextSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The label sits on the left and the value is pushed to the right by SpaceBetween; used for the
 * two result lines.
 */
@Composable
private fun ResultLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = value,
            color = AccentOrange,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Shared card frame: a rounded, bordered surface that stacks its content with 10 dp gaps; each
 * section of the form is wrapped in one.
 */
@Composable
private fun RankingCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(
                1.dp,
                BackgroundBorder,
                RoundedCornerShape(8.dp)
            )
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/**
 * Row with the back button and the app title; the caller decides where back leads.
 */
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
 * A company name paired with its RUT as text; the RUT may be blank.
 */
@Stable
private data class EmployerCompany(val name: String, val rut: String)

/**
 * Fixed list of company names with RUTs written as digits, a dash and a check digit that may be K;
 * the first two entries carry a blank RUT.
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

// Read and write helpers for the screen's state holders.

fun readEmployerName(employerNameDelegate: MutableState<String>) = employerNameDelegate.value
fun writeEmployerName(employerNameDelegate: MutableState<String>, value: String) {
    employerNameDelegate.value = value
}

fun readEmployerRut(employerRutDelegate: MutableState<String>) = employerRutDelegate.value
fun writeEmployerRut(employerRutDelegate: MutableState<String>, value: String) {
    employerRutDelegate.value = value
}

private fun readHasActiveEmployer(hasActiveEmployerDelegate: MutableState<Boolean>) = hasActiveEmployerDelegate.value
private fun writeHasActiveEmployer(hasActiveEmployerDelegate: MutableState<Boolean>, value: Boolean) {
    hasActiveEmployerDelegate.value = value
}

private fun readCountryCode(countryCodeDelegate: MutableState<String>) = countryCodeDelegate.value
private fun writeCountryCode(countryCodeDelegate: MutableState<String>, value: String) {
    countryCodeDelegate.value = value
}

private fun readCountryName(countryNameDelegate: MutableState<String>) = countryNameDelegate.value
private fun writeCountryName(countryNameDelegate: MutableState<String>, value: String) {
    countryNameDelegate.value = value
}

fun readIndustrySegment(industrySegmentDelegate: MutableState<String>) = industrySegmentDelegate.value
fun writeIndustrySegment(industrySegmentDelegate: MutableState<String>, value: String) {
    industrySegmentDelegate.value = value
}

fun readIndustryActivityId(industryActivityIdDelegate: MutableState<String>) = industryActivityIdDelegate.value
fun writeIndustryActivityId(industryActivityIdDelegate: MutableState<String>, value: String) {
    industryActivityIdDelegate.value = value
}

private fun readScores(scoresDelegate: MutableState<Map<String, Int>>) = scoresDelegate.value
private fun writeScores(scoresDelegate: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    scoresDelegate.value = value
}

private fun readObservations(observationsDelegate: MutableState<String>) = observationsDelegate.value
private fun writeObservations(observationsDelegate: MutableState<String>, value: String) {
    observationsDelegate.value = value
}

/**
 * A null value here stands for no previously saved evaluation, as in the screen's own state.
 */
private fun readExistingCreatedAt(existingCreatedAtDelegate: MutableState<Timestamp?>) =
    existingCreatedAtDelegate.value
private fun writeExistingCreatedAt(existingCreatedAtDelegate: MutableState<Timestamp?>, value: Timestamp?) {
    existingCreatedAtDelegate.value = value
}

private fun readLoading(loadingDelegate: MutableState<Boolean>) = loadingDelegate.value
private fun writeLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

fun readSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value
private fun writeSaving(savingDelegate: MutableState<Boolean>, value: Boolean) {
    savingDelegate.value = value
}

private fun readMessage(messageDelegate: MutableState<String?>) = messageDelegate.value
private fun writeMessage(messageDelegate: MutableState<String?>, value: String?) {
    messageDelegate.value = value
}

/**
 * Builds a plain-text summary and opens the system share chooser; it writes nothing to Firestore.
 */
private fun shareEmployerEvaluation(
    context: Context,
    employerName: String,
    activity: String,
    score: Double,
    countryName: String,
    nick: String,
    avatar: String
) {
    // Lines for a blank activity or nick are skipped. With an activity, a score of 4.166 and a
    // nick set, the text holds the title, the trimmed employer name, the activity, Puntuacion:
    // 4.2/5, the shared-by line with avatar and nick, the country ranking line and the closing
    // tagline.
    val shareMessage = buildString {
        append("Evaluacion laboral en Solar").append('\n')
        append(employerName.trim()).append('\n')
        if (activity.isNotBlank()) append(activity.trim()).append('\n')
        // String.format without a locale uses the device default, so the decimal separator may be
        // a comma, as in 4,2/5; the on-screen result lines format the same way.
        append("Puntuacion: ${String.format("%.1f", score)}/5").append('\n')
        if (nick.isNotBlank()) append("Compartido por $avatar $nick").append('\n')
        append("Ranking de $countryName basado en evaluaciones de trabajadores.").append('\n')
        append("Solar · Tu respaldo laboral")
    }

    // ACTION_SEND with text/plain lets any app that accepts shared text receive the subject and
    // body.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Evaluacion laboral en Solar")
        putExtra(Intent.EXTRA_TEXT, shareMessage)
    }

    // The chooser shows the app picker on each share instead of reusing a default app.
    context.startActivity(Intent.createChooser(intent, "Compartir evaluacion"))
}

/**
 * Read-only employer box: shows the name, or a placeholder when it is blank, and below it the RUT
 * only when one is set.
 */
@Composable
fun RegisteredEmployerLabel(
    employerName: String,
    employerRut: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(
                1.dp,
                BackgroundBorder,
                RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = employerName.ifBlank { "Sin empleador registrado" },
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
        if (employerRut.isNotBlank()) {
            Text(
                text = employerRut,
                color = TextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Dropdown field that lets the user pick an economic activity, with a search
// box and a filtered list of options shown in a dialog.
@Composable
internal fun EconomicActivityDropdownField(
    value: String,
    selectedId: String,
    options: List<EconomicActivity>,
    label: String,
    placeholder: String,
    onSelect: (EconomicActivity) -> Unit
) {
    // Whether the search dialog is open; it lives here, so the caller only hears about final
    // selections.
    var expanded by remember { mutableStateOf(false) }
    // Keyed on value, so a new selection coming from outside resets the search text to the
    // selected name.
    var query by remember(value) { mutableStateOf(value) }
    // Recomputed only when the query or the options change. A blank or whitespace-only query keeps
    // every option; otherwise only options that matchesQuery accepts are kept. The sort key is
    // false for an exact case-insensitive name match, and false sorts first, so that option goes
    // on top and the rest follow by name. At most 80 are listed.
    val filtered = remember(query, options) {
        val normalizedQuery = query.trim()
        // Exact name matches first, then alphabetical by name.
        options
            .filter { normalizedQuery.isBlank() || it.matchesQuery(normalizedQuery) }
            .sortedWith(compareBy<EconomicActivity> { !it.name.equals(normalizedQuery, ignoreCase = true) }.thenBy { it.name })
            .take(80)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // Tapping the field opens the dialog with the search box prefilled with the current name,
        // so an option with exactly that name sorts first if matchesQuery keeps it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF10150E))
                .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
                .clickable {
                    // Replaces any text left from a dismissed search before the dialog opens.
                    query = value
                    expanded = true
                }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { placeholder },
                modifier = Modifier.weight(1f),
                color = if (value.isBlank()) TextSecondary else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
            Icon(
                Icons.Filled.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AccentOrange
            )
        }
    }
    // Dismissing or closing keeps the previous selection; only tapping an option calls onSelect.
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(onClick = { expanded = false }) {
                    Text("Cerrar")
                }
            },
            title = {
                Text(
                    text = label,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Typing only narrows the list; it never changes the selected value.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar actividad económica") },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedContainerColor = Color(0xFF10150E),
                            unfocusedContainerColor = Color(0xFF10150E),
                            cursorColor = AccentOrange,
                            focusedBorderColor = AccentOrange,
                            unfocusedBorderColor = BackgroundBorder,
                            focusedLabelColor = AccentOrange,
                            unfocusedLabelColor = TextSecondary
                        )
                    )
                    // With no match, the dialog stays open with a hint, since free text cannot be
                    // selected.
                    if (filtered.isEmpty()) {
                        Text(
                            text = "Sin coincidencias. Selecciona una actividad economica del catalogo para normalizar la evaluacion.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    } else {
                        // The option whose id equals selectedId gets the accent border and text,
                        // so the highlight follows the id rather than the name.
                        filtered.forEach { option ->
                            Text(
                                text = option.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF10150E))
                                    .border(
                                        1.dp,
                                        if (option.id == selectedId) AccentOrange else BackgroundBorder,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // The selection is reported first and the dialog is closed
                                        // after, in the same click.
                                        onSelect(option)
                                        expanded = false
                                    }
                                    .padding(horizontal = 10.dp, vertical = 9.dp),
                                color = if (option.id == selectedId) AccentOrange else TextPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            },
            containerColor = BackgroundSurface,
            titleContentColor = TextPrimary,
            textContentColor = TextPrimary
        )
    }
}

/**
 * Multi-line text input in the form's colours, showing between three and five lines.
 */
@Composable
private fun RankingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String
) {
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedLabelColor = AccentOrange,
        unfocusedLabelColor = TextSecondary,
        focusedBorderColor = AccentOrange,
        unfocusedBorderColor = BackgroundBorder,
        cursorColor = AccentOrange,
        focusedContainerColor = Color(0xFF10150E),
        unfocusedContainerColor = Color(0xFF10150E)
    )

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        maxLines = 5,
        minLines = 3,
        shape = RoundedCornerShape(8.dp),
        colors = colors
    )
}

/**
 * One evaluation criterion: its id is the key of the saved "criterios" map, the label is shown.
 */
private class EvaluationCriterion(id: String, val label: String) {
    /**
     * Saved maps are read by these keys, so renaming one makes old saved scores for it load as 0.
     */
    val key = id
}

/**
 * Twelve criteria in display order; the list is rebuilt on each call, and the screen remembers one
 * copy.
 */
private fun employerEvaluationCriteria(): List<EvaluationCriterion> {
    return listOf(
        EvaluationCriterion(
            id = "remuneraciones",
            label = "Cumplimiento de pago de remuneraciones."
        ),
        EvaluationCriterion(
            id = "viaticos",
            label = "Cumplimiento de pago de viaticos."
        ),
        EvaluationCriterion(
            id = "jornadas",
            label = "Respeto de jornadas laborales."
        ),
        EvaluationCriterion(
            id = "descanso",
            label = "Respeto de tiempos de descanso."
        ),
        EvaluationCriterion(
            id = "espera",
            label = "Respeto de tiempos de espera."
        ),
        EvaluationCriterion(
            id = "organizacion",
            label = "Organizacion operacional."
        ),
        EvaluationCriterion(
            id = "equipos",
            label = "Estado de equipos y vehiculos."
        ),
        EvaluationCriterion(
            id = "herramientas_epp",
            label = "Entrega de herramientas y EPP."
        ),
        EvaluationCriterion(
            id = "trato",
            label = "Trato recibido."
        ),
        EvaluationCriterion(
            id = "comunicacion",
            label = "Comunicacion con la empresa."
        ),
        EvaluationCriterion(
            id = "condiciones",
            label = "Condiciones generales de trabajo."
        ),
        EvaluationCriterion(
            id = "recomendacion",
            label = "Recomendacion laboral."
        )
    )
}

/**
 * Une uid y el RUT limpio con "_", omitiendo las partes vacías.
 */
private fun buildEvaluationDocumentId(uid: String, employerRut: String): String {
    // For uid abc and RUT 12.345.678-k, the parts are abc and 12345678K, giving abc_12345678K; a
    // RUT that cleans to nothing leaves just abc.
    return listOf(
        uid,
        employerRut.cleanRut()
    )
        .filter { it.isNotBlank() }
        .joinToString(separator = "_")
}

/**
 * Uppercases, then drops every character other than A to Z and 0 to 9: 12.345.678-k becomes
 * 12345678K, and letters such as Ñ are removed too.
 */
private fun String.cleanRut(): String {
    return uppercase()
        .replace(".", "")
        .replace("-", "")
        .replace("[^A-Z0-9]".toRegex(), "")
}
