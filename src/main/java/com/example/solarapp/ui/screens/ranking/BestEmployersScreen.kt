/*
 * Shows a country-wide ranking of employers built from worker evaluations, with filters and share
 * actions. On first composition it reads the signed-in user's country from their usuarios
 * document. loadCompanies then queries rankingEmpresas for that country and hands the results back
 * through setter lambdas into the screen's state. visibleCompanies is recomputed from that state
 * whenever the loaded list, the activity filter, the name query or the sort order changes. That
 * list drives the cards, the empty message and both share actions.
 */
package com.example.solarapp.ui.screens.ranking

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.EconomicActivity
import com.example.solarapp.data.EconomicActivityCatalog
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/**
 * Minimum number of evaluations a company needs before it is listed. It is applied in the
 * Firestore query and again when each document is mapped, so a document whose count is missing
 * (read as 0) is dropped.
 */
private const val MIN_PUBLIC_EVALUATIONS = 3L

/**
 * Holds all screen state and wires the filters to the list; the country stays CL/Chile until the
 * profile supplies other values.
 */
@Composable
fun BestEmployersScreen(navController: NavHostController) {
    val context = LocalContext.current
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }
    val activities = remember { EconomicActivityCatalog.activities }
    // These defaults give the header and the query a country even when the profile has none or
    // cannot be read.
    var countryCode by remember { mutableStateOf("CL") }
    var countryName by remember { mutableStateOf("Chile") }
    var companies by remember { mutableStateOf(listOf<RankedEmployer>()) }
    var selectedActivity by remember { mutableStateOf<EconomicActivity?>(null) }
    var nameQuery by remember { mutableStateOf("") }
    var scoreOrder by remember { mutableStateOf(ScoreOrder.HIGHEST) }
    // Starts true so the spinner shows until the first load ends; only the no-session branch or
    // loadCompanies' listeners turn it off.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Keyed on the user id, so the profile read and the ranking load run again only when the
    // signed-in user changes.
    LaunchedEffect(auth.currentUser?.uid) {
        // Without a session nothing is queried: loading is cleared and the message replaces the
        // list.
        val uid = auth.currentUser?.uid ?: run {
            loading = false
            error = "Sesion no disponible"
            return@LaunchedEffect
        }
        // A blank or missing paisCodigo or paisNombre falls back to CL and Chile. If the profile
        // read fails, the CL ranking is loaded while countryName keeps its current value.
        db.collection("usuarios").document(uid).get()
            .addOnSuccessListener { doc ->
                countryCode = doc.getString("paisCodigo").orEmpty().ifBlank { "CL" }
                countryName = doc.getString("paisNombre").orEmpty().ifBlank { "Chile" }
                // countryCode was assigned just above, so the query uses the profile's country.
                loadCompanies(db, { loading = it }, { error = it }, { companies = it }, countryCode)
            }
            .addOnFailureListener { loadCompanies(db, { loading = it }, { error = it }, { companies = it }, "CL") }
    }

    // Filters are applied first and the sort second; the block runs again only when one of these
    // four keys changes.
    val visibleCompanies = remember(companies, selectedActivity, nameQuery, scoreOrder) {
        // Both orders break score ties the same way: more evaluations first, then name. Example:
        // two companies at 4.2 with 5 and 9 evaluations list the 9-evaluation one first in either
        // order.
        val scoreComparator = if (scoreOrder == ScoreOrder.HIGHEST) {
            compareByDescending<RankedEmployer> { it.score }
                .thenByDescending { it.evaluationCount }
                .thenBy { it.name }
        } else {
            compareBy<RankedEmployer> { it.score }
                .thenByDescending { it.evaluationCount }
                .thenBy { it.name }
        }
        // The activity filter matches by id. The name filter is a case-insensitive substring test
        // on the trimmed query. A null activity or a blank query keeps every company.
        companies.asSequence()
            .filter { company -> selectedActivity == null || company.activityId == selectedActivity?.id }
            .filter { company -> nameQuery.isBlank() || company.name.contains(nameQuery.trim(), ignoreCase = true) }
            .sortedWith(scoreComparator)
            .toList()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A0C08), BackgroundPrimary)))
            .padding(horizontal = 18.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = TextPrimary)
            }
            Text(
                "EMPRESAS MEJOR EVALUADAS",
                modifier = Modifier.weight(1f),
                color = AccentOrange,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            // Shares the filtered and sorted list, not the full load. The button is disabled when
            // nothing is visible, so an empty ranking cannot be shared.
            IconButton(
                onClick = { shareEmployerRanking(context, countryName, visibleCompanies) },
                enabled = visibleCompanies.isNotEmpty()
            ) {
                Icon(Icons.Default.Share, null, tint = TextPrimary)
            }
        }
        Text(
            "Ranking de $countryName construido con evaluaciones de trabajadores. Solo se muestran resultados agregados.",
            modifier = Modifier.fillMaxWidth(),
            color = TextSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            textAlign = TextAlign.Center
        )

        // "Todas las actividades" is not in the catalog, so firstOrNull returns null for it and
        // clears the filter. Catalog entries are matched by name, so activities that share a name
        // resolve to the first one.
        RankingFilterDropdown(
            label = "Segmento industrial o actividad",
            value = selectedActivity?.name ?: "Todas las actividades",
            options = listOf("Todas las actividades") + activities.map { it.name },
            onSelected = { name -> selectedActivity = activities.firstOrNull { it.name == name } }
        )
        OutlinedTextField(
            value = nameQuery,
            onValueChange = { nameQuery = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar por nombre de empresa") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            colors = filterFieldColors()
        )
        RankingFilterDropdown(
            label = "Ordenar por puntuacion",
            value = scoreOrder.label,
            options = ScoreOrder.entries.map { it.label },
            onSelected = { label -> scoreOrder = ScoreOrder.entries.first { it.label == label } }
        )

        // Order matters here: loading hides any error, and an error hides the empty message and
        // the list.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = AccentOrange
            )
            error.isNotBlank() -> Text(error, modifier = Modifier.fillMaxWidth(), color = StateDanger, textAlign = TextAlign.Center)
            visibleCompanies.isEmpty() -> Text(
                "Aun no hay empresas evaluadas que coincidan con estos filtros.",
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                color = TextSecondary,
                textAlign = TextAlign.Center
            )
            else -> LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Keys come from loadCompanies (empresaId, or else the document id) and must be
                // unique, because LazyColumn rejects duplicate keys.
                items(visibleCompanies, key = { it.id }) { company ->
                    EmployerRankingCard(company, onShare = { shareRankedEmployer(context, countryName, company) })
                }
            }
        }
    }
}

/**
 * Read-only dropdown: the field only shows the current value. Picking an option passes its text to
 * onSelected and closes the menu, and each caller maps that text back to its own value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RankingFilterDropdown(label: String, value: String, options: List<String>, onSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Tapping the anchor toggles the menu; tapping outside closes it through onDismissRequest.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            colors = filterFieldColors()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSelected(option)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * One ranking row: name, activity, evaluation count, score and a per-company share button.
 */
@Composable
private fun EmployerRankingCard(company: RankedEmployer, onShare: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BackgroundSurface)
            .border(1.dp, BackgroundBorder, RoundedCornerShape(10.dp))
            .padding(13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Business, null, modifier = Modifier.size(28.dp), tint = AccentOrange)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(company.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // A company with no activity name gets a placeholder.
            Text(company.activityName.ifBlank { "Actividad no informada" }, color = TextSecondary, fontSize = 11.sp)
            // Uses the singular word only when the count is exactly 1.
            Text("${company.evaluationCount} ${if (company.evaluationCount == 1L) "evaluacion" else "evaluaciones"}", color = TextSecondary, fontSize = 10.sp)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Star, null, modifier = Modifier.size(22.dp), tint = AccentOrange)
            // Locale.US keeps a dot as the decimal separator on every device. One decimal with
            // half-up rounding prints 4.25 as 4.3.
            Text("%.1f".format(Locale.US, company.score), color = AccentOrange, fontSize = 16.sp, fontWeight = FontWeight.Black)
            IconButton(onClick = onShare, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Share, null, tint = TextPrimary, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Builds a single-company message. The activity line is left out when it is blank, and the score
 * uses the same one-decimal US format as the card.
 */
private fun shareRankedEmployer(context: Context, countryName: String, company: RankedEmployer) {
    val body = buildString {
        append("Empresa evaluada en Solar").append('\n')
        append(company.name).append('\n')
        if (company.activityName.isNotBlank()) append(company.activityName).append('\n')
        append("Puntuacion: ${"%.1f".format(Locale.US, company.score)}/5").append('\n')
        append("${company.evaluationCount} evaluaciones de trabajadores · $countryName").append('\n')
        append("Solar · Tu respaldo laboral")
    }
    shareRankingText(context, "Empresa evaluada en Solar", body)
}

/**
 * Lists at most the first 10 companies in on-screen order, numbered from 1, with the evaluation
 * count in parentheses. Example line: 1. Name · 4.6/5 (12).
 */
private fun shareEmployerRanking(context: Context, countryName: String, companies: List<RankedEmployer>) {
    val body = buildString {
        append("Empresas mejor evaluadas · $countryName").append('\n')
        companies.take(10).forEachIndexed { index, company ->
            append("${index + 1}. ${company.name} · ${"%.1f".format(Locale.US, company.score)}/5 (${company.evaluationCount})").append('\n')
        }
        append("Solar · Ranking agregado de trabajadores")
    }
    shareRankingText(context, "Empresas mejor evaluadas", body)
}

/**
 * Wraps a plain-text ACTION_SEND in a chooser titled with the subject, so the user picks the
 * target app each time.
 */
private fun shareRankingText(context: Context, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    context.startActivity(Intent.createChooser(intent, subject))
}

/**
 * Works only through the three setters, so it never touches the composable's state directly. It is
 * called both after a profile read and after a failed one.
 */
private fun loadCompanies(
    db: FirebaseFirestore,
    setLoading: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setCompanies: (List<RankedEmployer>) -> Unit,
    country: String
) {
    // Shows the spinner and clears any earlier error before the query starts.
    setLoading(true)
    setError("")
    db.collection("rankingEmpresas")
        .whereEqualTo("paisCodigo", country)
        .whereEqualTo("publica", true)
        .whereGreaterThanOrEqualTo("cantidadEvaluaciones", MIN_PUBLIC_EVALUATIONS)
        .get()
        .addOnSuccessListener { result ->
            setCompanies(result.documents.mapNotNull { doc ->
                if (doc.getBoolean("publica") == false) return@mapNotNull null
                // Missing fields get defaults: the id falls back to the document id, and
                // activityName falls back to segmentoIndustria. takeIf drops rows with a blank
                // name or too few evaluations, and the check above skips a document whose publica
                // is false.
                RankedEmployer(
                    id = doc.getString("empresaId").orEmpty().ifBlank { doc.id },
                    name = doc.getString("empresaNombre").orEmpty(),
                    activityId = doc.getString("actividadEconomicaId").orEmpty(),
                    activityName = doc.getString("actividadEconomicaNombre").orEmpty()
                        .ifBlank { doc.getString("segmentoIndustria").orEmpty() },
                    score = doc.getDouble("puntajePromedio") ?: 0.0,
                    evaluationCount = doc.getLong("cantidadEvaluaciones") ?: 0
                ).takeIf { it.name.isNotBlank() && it.evaluationCount >= MIN_PUBLIC_EVALUATIONS }
            })
            // The list is set before loading turns false, so the list state appears with the new
            // data already in place.
            setLoading(false)
        }
        .addOnFailureListener {
            // On failure the previous list is kept in state, but the error message hides it
            // because error is checked before the list.
            setLoading(false)
            setError("No se pudo cargar el ranking nacional")
        }
}

/**
 * Shared colours for the search field and both dropdowns.
 */
@Composable
private fun filterFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedBorderColor = AccentOrange,
    unfocusedBorderColor = BackgroundBorder,
    focusedLabelColor = AccentOrange,
    unfocusedLabelColor = TextSecondary
)
