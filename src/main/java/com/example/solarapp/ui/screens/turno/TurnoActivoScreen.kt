/*
 * Shows the state of the current work shift by reading the private SharedPreferences file named
 * solar_turno. TurnoActivoScreen loads each value into remembered Compose state, then rereads all
 * of them every second in a coroutine loop, so the screen follows preference changes made
 * elsewhere; this file only reads the preferences and never writes them. The turn_active flag
 * decides which layout is shown: a single return-to-panel button, or a focus card, dispatch and
 * summary sections and navigation buttons. The card, section, line and button composables,
 * together with formatDuration and indicatorLabel, turn stored keys and second counters into text.
 */
package com.example.solarapp.ui.screens.turno

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreTime
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.ui.theme.AccentAmber
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundPrimary
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.StateDanger
import com.example.solarapp.ui.theme.StateSuccess
import com.example.solarapp.ui.theme.StateWarning
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary
import kotlinx.coroutines.delay

@Composable
fun TurnoActivoScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember keeps a single SharedPreferences instance for the life of this composition instead
    // of looking it up again on every recomposition.
    val prefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }

    // Initial values are read synchronously so the first frame already shows the stored state
    // rather than defaults; the polling loop overwrites them from then on. A null string from
    // getString becomes an empty string.
    var turnoActivo by remember { mutableStateOf(prefs.getBoolean("turn_active", false)) }
    var routeAvailable by remember { mutableStateOf(readRouteAvailable(prefs)) }
    var activeIndicator by remember { mutableStateOf(prefs.getString("active_indicator_key", "") ?: "") }
    // The turn clock is derived from the stored start timestamp, not from a stored counter, and is
    // 0 when the turn is inactive or has no start time.
    var elapsedTurn by remember { mutableLongStateOf(readElapsedSince(prefs.getLong("turn_started_at", 0L), turnoActivo)) }
    var conduccion by remember { mutableLongStateOf(prefs.getLong("indicator_seconds_conduccion", 0L)) }
    var espera by remember { mutableLongStateOf(prefs.getLong("indicator_seconds_espera", 0L)) }
    var auxiliares by remember { mutableLongStateOf(prefs.getLong("auxiliares_seconds", 0L)) }
    var descanso by remember { mutableLongStateOf(prefs.getLong("indicator_seconds_descanso", 0L)) }
    // The detenciones counter is read from the key indicator_seconds_congestion, and auxiliares
    // reads auxiliares_seconds without the indicator_seconds_ prefix; these exact key strings must
    // match whatever writes them.
    var detenciones by remember { mutableLongStateOf(prefs.getLong("indicator_seconds_congestion", 0L)) }
    var combustible by remember { mutableLongStateOf(prefs.getLong("indicator_seconds_combustible", 0L)) }

    // Reload the shift state from preferences once per second
    LaunchedEffect(Unit) {
        // The loop has no exit condition; LaunchedEffect(Unit) cancels the coroutine when the
        // screen leaves composition, and delay is the suspension point where that cancellation
        // takes effect.
        while (true) {
            turnoActivo = prefs.getBoolean("turn_active", false)
            routeAvailable = readRouteAvailable(prefs)
            activeIndicator = prefs.getString("active_indicator_key", "") ?: ""
            // This is recomputed on every tick so the turn clock advances even though
            // turn_started_at itself does not change.
            elapsedTurn = readElapsedSince(prefs.getLong("turn_started_at", 0L), turnoActivo)
            conduccion = prefs.getLong("indicator_seconds_conduccion", 0L)
            espera = prefs.getLong("indicator_seconds_espera", 0L)
            auxiliares = prefs.getLong("auxiliares_seconds", 0L)
            descanso = prefs.getLong("indicator_seconds_descanso", 0L)
            detenciones = prefs.getLong("indicator_seconds_congestion", 0L)
            combustible = prefs.getLong("indicator_seconds_combustible", 0L)
            // With a one-second poll, a change written to the preferences can take up to about a
            // second to appear on screen.
            delay(1000L)
        }
    }

    // The gradient is drawn before verticalScroll, so it fills the visible area, while the padding
    // is applied inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF070A0C), BackgroundPrimary, Color(0xFF070A0C))
                )
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Back pops the navigation stack; the same Header is used with other titles elsewhere
        // because it is internal.
        Header(title = "TURNO ACTIVO") { navController.popBackStack() }

        StatusCard(
            active = turnoActivo,
            activeIndicator = indicatorLabel(activeIndicator),
            elapsedTurn = elapsedTurn
        )

        // Without an active turn, only the status card and a way back to the panel are offered.
        if (!turnoActivo) {
            ActionButton(
                text = "VOLVER AL PANEL",
                icon = Icons.Default.TaskAlt,
                containerColor = AccentOrange,
                contentColor = TextOnButton
            ) {
                // popUpTo("panel") with inclusive = true clears the existing panel entry and
                // everything above it before pushing a fresh one, so repeated round trips do not
                // pile up panel entries.
                navController.navigate("panel") { popUpTo("panel") { inclusive = true } }
            }
        } else {
            FocusCard(
                activeIndicator = activeIndicator,
                routeAvailable = routeAvailable,
                totalOperationalSeconds = conduccion + espera + auxiliares + descanso + detenciones + combustible
            )

            Section("DESPACHO EN CURSO") {
                // The dispatch fields are read straight from preferences during composition
                // instead of through the polled state; a blank or missing value shows a
                // placeholder text.
                SummaryLine("Cliente", prefs.getString("despacho_cliente", "").orEmpty().ifBlank { "Sin cliente registrado" })
                SummaryLine("Origen", prefs.getString("despacho_origen", "").orEmpty().ifBlank { "Sin origen registrado" })
                SummaryLine("Destino", prefs.getString("despacho_destino", "").orEmpty().ifBlank { "Sin destino registrado" })
                // The default "0" goes through moneyLabel and displays as $0.
                SummaryLine("Asignacion", moneyLabel(prefs.getString("assigned_amount", "0").orEmpty()))
            }

            Section("RESUMEN OPERATIVO") {
                SummaryLine("Conduccion", formatDuration(conduccion))
                SummaryLine("Espera", formatDuration(espera))
                SummaryLine("Tareas auxiliares", formatDuration(auxiliares))
                // Rest, stops and fuel are merged into one line, so this value is the sum of three
                // counters.
                SummaryLine("Incidencias y apoyo", formatDuration(descanso + detenciones + combustible))
                Text(
                    text = "El detalle fino de cada indicador se conserva en el panel y alimenta reportes del turno.",
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            // One button serves both cases: with a usable route it gets the outlined green style
            // and opens "ruta", otherwise the orange style with no border and opens "despacho".
            ActionButton(
                text = if (routeAvailable) "VOLVER AL MAPA" else "REGISTRAR DESPACHO",
                icon = Icons.Default.Map,
                containerColor = if (routeAvailable) Color(0xFF0D2A30) else AccentOrange,
                contentColor = if (routeAvailable) Color(0xFF5CFF9A) else TextOnButton,
                borderColor = if (routeAvailable) Color(0xFF5CFF9A) else null
            ) {
                navController.navigate(if (routeAvailable) "ruta" else "despacho")
            }

            ActionButton(
                text = "VER REPORTES",
                icon = Icons.Default.Assessment,
                containerColor = BackgroundSurface,
                contentColor = TextPrimary,
                borderColor = BackgroundBorder
            ) {
                navController.navigate("reportes")
            }
        }
    }
}

/**
 * Highlights the active indicator, with an icon and colour chosen from its key, the summed
 * operational time and a guidance sentence. Only conduccion, espera and auxiliares have their own
 * icon, colour and text; any other key, including descanso or an empty one, falls to the default
 * branch. routeAvailable is consulted only in that default case, so for example descanso with an
 * available route suggests reviewing the map.
 */
@Composable
private fun FocusCard(
    activeIndicator: String,
    routeAvailable: Boolean,
    totalOperationalSeconds: Long
) {
    val icon = when (activeIndicator) {
        "conduccion" -> Icons.Default.LocalShipping
        "espera" -> Icons.Default.MoreTime
        "auxiliares" -> Icons.Default.Work
        else -> Icons.Default.TaskAlt
    }
    val color = when (activeIndicator) {
        "conduccion" -> StateSuccess
        "espera" -> StateWarning
        "auxiliares" -> AccentOrange
        else -> AccentAmber
    }
    val guidance = when {
        activeIndicator == "conduccion" -> "Mantener ruta activa y registrar novedades relevantes en mapa."
        activeIndicator == "espera" -> "Confirmar motivo de espera para dejar respaldo laboral del tiempo detenido."
        activeIndicator == "auxiliares" -> "Registrar descripcion de tareas de apoyo, recepcion o estiba."
        routeAvailable -> "Revisar mapa o cerrar recepcion si el viaje ya termino."
        else -> "Registrar despacho para vincular jornada, ruta y respaldo documental."
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E1D22))
            .border(1.dp, color, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
            // weight(1f) lets the label column take the free width, which pushes the duration to
            // the right edge of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("FOCO ACTUAL", color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text(indicatorLabel(activeIndicator), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            Text(formatDuration(totalOperationalSeconds), color = color, fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
        Text(guidance, color = TextSecondary, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

@Composable
internal fun Header(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBackIosNew, contentDescription = "Atras", tint = TextPrimary)
        }
        Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // The 48 dp spacer balances the back button on the left, so the weighted, centred title
        // sits in the middle of the whole row.
        Spacer(Modifier.size(48.dp))
    }
}

@Composable
private fun StatusCard(active: Boolean, activeIndicator: String, elapsedTurn: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(1.dp, if (active) StateSuccess else StateDanger, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = if (active) "JORNADA EN CURSO" else "SIN TURNO ACTIVO",
            color = if (active) StateSuccess else StateDanger,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black
        )
        Text(formatDuration(elapsedTurn), color = TextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Text(
            if (active) "Indicador actual: $activeIndicator" else "Inicia turno desde el panel para registrar jornada.",
            color = TextSecondary,
            fontSize = 12.sp
        )
    }
}

@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
        content()
    }
}

@Composable
internal fun SummaryLine(label: String, value: String) {
    // Weights 0.9 and 1.1 split the row about 45/55, giving the right-aligned value a little more
    // room than the label; long values wrap within their share.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(0.9f))
        Text(value, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.weight(1.1f))
    }
}

@Composable
private fun IndicatorRow(left: Metric, right: Metric) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        MetricCard(left, modifier = Modifier.weight(1f))
        MetricCard(right, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun MetricCard(metric: Metric, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (metric.active) Color(0xFF0D2A30) else BackgroundSurface)
            .border(1.dp, if (metric.active) metric.color else BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Icon(metric.icon, contentDescription = null, tint = metric.color, modifier = Modifier.size(20.dp))
        Column {
            Text(formatDuration(metric.seconds), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(metric.title, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
        }
    }
}

@Composable
internal fun ActionButton(
    text: String,
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    borderColor: Color? = null,
    onClick: () -> Unit
) {
    // The border is added through then only when borderColor is non-null, and it uses the same 8
    // dp shape as the button so the outline follows the rounded corners.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, RoundedCornerShape(8.dp)) else Modifier),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

/**
 * A route counts as available only when the turn is active, at least one of the three route flags
 * is set, and both origin and destination are non-blank. Example: route_reception_waiting true but
 * an empty despacho_destino gives false.
 */
private fun readRouteAvailable(prefs: SharedPreferences): Boolean {
    val activeTurn = prefs.getBoolean("turn_active", false)
    val activeRoute =
        prefs.getBoolean("route_active", false) ||
        prefs.getBoolean("route_reception_active", false) ||
        prefs.getBoolean("route_reception_waiting", false)
    return activeTurn && activeRoute &&
        prefs.getString("despacho_origen", "").orEmpty().isNotBlank() &&
        prefs.getString("despacho_destino", "").orEmpty().isNotBlank()
}

private fun readElapsedSince(startedAt: Long, active: Boolean): Long {
    // Integer division truncates to whole seconds, and coerceAtLeast(0) keeps the value from going
    // negative if the device clock is earlier than startedAt. Example: a start 90500 ms ago yields
    // 90.
    return if (active && startedAt > 0L) ((System.currentTimeMillis() - startedAt) / 1000L).coerceAtLeast(0L) else 0L
}

/**
 * Maps stored indicator keys to display labels; the key congestion is shown as Detenciones, and an
 * empty or unknown key gives Sin indicador activo.
 */
fun indicatorLabel(key: String): String = when (key) {
    "conduccion" -> "Conduccion"
    "espera" -> "Espera"
    "descanso" -> "Descanso"
    "combustible" -> "Combustible"
    "congestion" -> "Detenciones"
    "auxiliares" -> "Tareas auxiliares"
    else -> "Sin indicador activo"
}

// Keeps only the digits and groups them in thousands separated by dots
private fun moneyLabel(value: String): String {
    val digits = value.filter(Char::isDigit)
    if (digits.isBlank()) return "$0"
    // The grouping works from the right by reversing, chunking and reversing back. Example:
    // 1500000 reversed is 0000051, chunks 000, 005 and 1 join to 000.005.1, and reversing gives
    // 1.500.000.
    return "$" + digits.reversed().chunked(3).joinToString(".").reversed()
}

/**
 * Hours are not wrapped at 24, so long totals keep counting. Example: 90061 gives h = 25, m = 1, s
 * = 1, shown as 25:01:01.
 */
fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return "%02d:%02d:%02d".format(h, m, s)
}

/**
 * A new SimpleDateFormat is built on every call, using the default locale and the device time
 * zone, and it formats a 24-hour day/month/year time.
 */
fun formatTimestamp(millis: Long): String =
    java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date(millis))
