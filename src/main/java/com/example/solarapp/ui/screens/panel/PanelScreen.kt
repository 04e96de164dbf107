/*
 * Shows the shift panel: a start/stop control with the elapsed time, six indicator tiles that
 * count the seconds spent on each activity, and a menu of navigation routes. All shift state lives
 * in the private SharedPreferences file "solar_turno". startTurn, endTurn and
 * switchActiveIndicator write to it, and the composable reads it back each time tick changes. A
 * one-second loop and every tap increment tick. Each indicator's time is its stored seconds plus
 * the running stretch since active_indicator_started_at. closeActiveStretch folds that stretch
 * into the stored total when the active indicator changes or the shift ends, and panelIndicators
 * adds it for display only.
 */
package com.example.solarapp.ui.screens.panel

import com.example.solarapp.ui.screens.documentos.ScreenColumn
import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreTime
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.ui.screens.turno.formatDuration
import com.example.solarapp.ui.screens.turno.formatTimestamp
import com.example.solarapp.ui.screens.turno.indicatorLabel
import com.example.solarapp.ui.theme.AccentAmber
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
import kotlinx.coroutines.delay

@Composable
fun PanelScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The handle is opened once per composition, but the helper functions below open the same file
    // by name on each call, so every writer and reader shares one store.
    val prefs = remember { context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE) }
    // Bumped once per second and after every action, so the values below are read again.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one loop runs for as long as the screen stays in composition; leaving the
    // screen cancels the coroutine at its next delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            tick++
        }
    }

    // remember(tick) recomputes these values only when tick changes, so they refresh once per
    // second or right after a tap, not on every recomposition.
    val now = remember(tick) { System.currentTimeMillis() }
    val turnoActivo = remember(tick) { prefs.getBoolean("turn_active", false) }
    val turnStartedAt = remember(tick) { prefs.getLong("turn_started_at", 0L) }
    val activeKey = remember(tick) { prefs.getString("active_indicator_key", "").orEmpty() }
    // The tiles are built from the same now and turnoActivo as the header, so the shift timer and
    // the running indicator advance together.
    val indicators = remember(tick) { panelIndicators(prefs, now, turnoActivo, activeKey) }
    // Not remembered because it depends only on turnoActivo and is a cheap constant list.
    val menuItems = panelMenuItems(turnoActivo)

    ScreenColumn {
        Text("PANEL DE TURNO", color = AccentOrange, fontSize = 22.sp, fontWeight = FontWeight.Black)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(BackgroundSurface)
                .border(1.dp, if (turnoActivo) StateSuccess else BackgroundBorder, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = if (turnoActivo) "TURNO INICIADO" else "TURNO DETENIDO",
                color = if (turnoActivo) StateSuccess else TextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black
            )
            if (turnoActivo) {
                // Whole seconds since the shift start; a start time later than now (for example,
                // after a clock change) shows zero instead of a negative time. For example,
                // 3,725,000 ms elapsed gives formatDuration(3725).
                Text(formatDuration(((now - turnStartedAt) / 1000L).coerceAtLeast(0L)), color = TextPrimary, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text("Inicio: ${formatTimestamp(turnStartedAt)}", color = TextSecondary, fontSize = 12.sp)
            } else {
                Text("Inicia el turno y elige el indicador de lo que estas haciendo.", color = TextSecondary, fontSize = 12.sp)
            }
            // The click reads turnoActivo from the last refresh to decide between ending and
            // starting, then bumps tick so the header and tiles re-read prefs at once instead of
            // up to a second later.
            Button(
                onClick = {
                    if (turnoActivo) endTurn(context) else startTurn(context)
                    tick++
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (turnoActivo) StateDanger else AccentOrange,
                    contentColor = TextOnButton
                )
            ) {
                Icon(if (turnoActivo) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.size(8.dp))
                Text(if (turnoActivo) "TERMINAR TURNO" else "INICIAR TURNO", fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
        }

        Text("INDICADORES", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
        // The six indicators from panelIndicators give three rows of two; weight(1f) splits each
        // row evenly.
        indicators.chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { indicator ->
                    IndicatorTile(indicator, modifier = Modifier.weight(1f)) {
                        // This does nothing when no shift is running, but the auxiliares tile
                        // still navigates, because navigation does not depend on the shift state.
                        switchActiveIndicator(context, indicator.key)
                        tick++
                        if (indicator.route.isNotBlank()) navController.navigate(indicator.route)
                    }
                }
            }
        }

        Text("MENU", color = AccentOrange, fontSize = 12.sp, fontWeight = FontWeight.Black)
        menuItems.forEach { item ->
            MenuItemRow(item) {
                // Signing out, turning off the kept session and popping "panel" inclusively means
                // Back from the login route cannot return to the panel.
                if (item.closesSession) {
                    FirebaseAuth.getInstance().signOut()
                    SessionPrefs.setKeepSessionEnabled(context, false)
                    navController.navigate(item.route) { popUpTo("panel") { inclusive = true } }
                } else {
                    // Every other item pushes its route on top of the panel, so Back returns here.
                    navController.navigate(item.route)
                }
            }
        }
    }
}

/**
 * Adds the running stretch of the active indicator to its stored seconds and makes [key] the
 * active one from now on. Without an active shift nothing is recorded.
 */
fun switchActiveIndicator(context: Context, key: String) {
    val prefs = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
    // Without a running shift, taps are ignored, so no time can be credited outside a shift.
    if (!prefs.getBoolean("turn_active", false)) return
    val now = System.currentTimeMillis()
    // The running stretch of the previous key is written into the same editor before the new key
    // and start time, and one apply stores all three changes together. Tapping the already active
    // tile credits its time so far and restarts its stretch, so no seconds are lost or counted
    // twice.
    prefs.edit()
        .also { closeActiveStretch(prefs, it, now) }
        .putString("active_indicator_key", key)
        .putLong("active_indicator_started_at", now)
        .apply()
}

/**
 * Clears any active indicator, so no activity is timed until a tile is tapped. The stored
 * per-indicator seconds are not touched, so they carry over from earlier shifts.
 */
private fun startTurn(context: Context) {
    context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE).edit()
        .putBoolean("turn_active", true)
        .putLong("turn_started_at", System.currentTimeMillis())
        .remove("active_indicator_key")
        .remove("active_indicator_started_at")
        .apply()
}

/**
 * The open stretch is credited before the flags are cleared. Removing the key first would leave
 * closeActiveStretch with nothing to close.
 */
private fun endTurn(context: Context) {
    val prefs = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
    prefs.edit()
        .also { closeActiveStretch(prefs, it, System.currentTimeMillis()) }
        .putBoolean("turn_active", false)
        .remove("active_indicator_key")
        .remove("active_indicator_started_at")
        .apply()
}

// TurnoActivoScreen reads auxiliares under its own key and every other indicator under indicator_seconds_<key>.
private fun indicatorSecondsKey(key: String): String =
    if (key == "auxiliares") "auxiliares_seconds" else "indicator_seconds_$key"

/**
 * Returns 0 when no start time is stored, and clamps a start time in the future to 0. For example,
 * a start 90,500 ms before now gives 90 seconds; the remainder is dropped by integer division.
 */
private fun runningSeconds(prefs: SharedPreferences, now: Long): Long {
    val startedAt = prefs.getLong("active_indicator_started_at", 0L)
    return if (startedAt > 0L) ((now - startedAt) / 1000L).coerceAtLeast(0L) else 0L
}

/**
 * It reads the key and the stored total from prefs, not from the editor, so it sees the values
 * committed before this edit. A blank key means no indicator is running, and the editor is left
 * unchanged.
 */
private fun closeActiveStretch(prefs: SharedPreferences, editor: SharedPreferences.Editor, now: Long) {
    val current = prefs.getString("active_indicator_key", "").orEmpty()
    if (current.isBlank()) return
    val secondsKey = indicatorSecondsKey(current)
    // For example, 120 stored seconds plus a 90-second stretch writes 210 under the indicator's
    // seconds key.
    editor.putLong(secondsKey, prefs.getLong(secondsKey, 0L) + runningSeconds(prefs, now))
}

/**
 * Builds one tile model per fixed indicator key, in display order. The icon and color are paired
 * with each key here, and the stored time and the status text come from prefs.
 */
private fun panelIndicators(prefs: SharedPreferences, now: Long, turnoActivo: Boolean, activeKey: String): List<PanelIndicator> =
    listOf(
        Triple("conduccion", Icons.Default.LocalShipping, StateSuccess),
        Triple("espera", Icons.Default.MoreTime, StateWarning),
        Triple("descanso", Icons.Default.Hotel, AccentAmber),
        Triple("combustible", Icons.Default.LocalGasStation, AccentAmber),
        Triple("congestion", Icons.Default.Traffic, AccentAmber),
        Triple("auxiliares", Icons.Default.Work, AccentOrange)
    ).map { (key, icon, color) ->
        val active = turnoActivo && key == activeKey
        // Only the active indicator adds its running stretch, so its tile ticks up each second
        // while the others show their stored totals. For example, conduccion with 600 s stored and
        // a 45 s running stretch shows formatDuration(645).
        val seconds = prefs.getLong(indicatorSecondsKey(key), 0L) + if (active) runningSeconds(prefs, now) else 0L
        PanelIndicator(
            key = key,
            title = indicatorLabel(key),
            value = formatDuration(seconds),
            subtitle = if (active) "Activo" else if (turnoActivo) "Tocar para activar" else "Sin turno",
            icon = icon,
            color = color,
            // Auxiliary tasks are described on their own screen, which confirms the indicator.
            route = if (key == "auxiliares") "auxiliares" else "",
            active = active
        )
    }

/**
 * Only "Turno activo" is highlighted while a shift runs. Only the last item sets closesSession,
 * which makes PanelScreen sign the user out before it navigates to "login".
 */
private fun panelMenuItems(turnoActivo: Boolean): List<PanelMenuItem> = listOf(
    PanelMenuItem("Turno activo", "Estado de la jornada en curso", Icons.Default.TaskAlt, "turno", highlighted = turnoActivo),
    PanelMenuItem("Registrar despacho", "Cliente, origen, destino y documentos", Icons.Default.LocalShipping, "despacho"),
    PanelMenuItem("Actividades auxiliares", "Recepcion, entrega, reuniones y otras tareas", Icons.Default.Work, "auxiliares"),
    PanelMenuItem("Reportes", "Resumen del periodo registrado", Icons.Default.Assessment, "reportes"),
    PanelMenuItem("Evaluar empleador", "Califica las condiciones de tu empleador", Icons.Default.Star, "ranking"),
    PanelMenuItem("Mejores empleadores", "Ranking de empresas por pais", Icons.Default.EmojiEvents, "mejores_empleadores"),
    PanelMenuItem("Documentos", "Contratos y respaldos del trabajo", Icons.Default.Description, "documentos"),
    PanelMenuItem("Perfil", "Identidad publica y avatar", Icons.Default.Person, "perfil"),
    PanelMenuItem("Seguridad y privacidad", "Permisos, politica y cuenta", Icons.Default.Security, "seguridad"),
    PanelMenuItem("Cerrar sesion", "Salir de la cuenta en este equipo", Icons.AutoMirrored.Filled.Logout, "login", closesSession = true)
)

/**
 * A fixed-height clickable card. The active tile gets a tinted background, a border in its own
 * color and a colored subtitle, and maxLines = 1 keeps the value and labels from wrapping.
 */
@Composable
private fun IndicatorTile(indicator: PanelIndicator, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .height(104.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (indicator.active) Color(0xFF0D2A30) else BackgroundSurface)
            .border(1.dp, if (indicator.active) indicator.color else BackgroundBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Icon(indicator.icon, contentDescription = null, tint = indicator.color, modifier = Modifier.size(20.dp))
        Column {
            Text(indicator.value, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(indicator.title, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
            // The subtitle takes the indicator color only while active, which marks the running
            // tile.
            Text(indicator.subtitle, color = if (indicator.active) indicator.color else TextSecondary, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/**
 * One tappable menu row: the icon takes the danger color for the sign-out item and the accent
 * color otherwise, and a highlighted item gets the tinted background and a success border.
 */
@Composable
private fun MenuItemRow(item: PanelMenuItem, onClick: () -> Unit) {
    val color = if (item.closesSession) StateDanger else AccentOrange
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (item.highlighted) Color(0xFF0D2A30) else BackgroundSurface)
            .border(1.dp, if (item.highlighted) StateSuccess else BackgroundBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(item.icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        // weight(1f) gives the text column all the width the icon leaves, so long subtitles wrap
        // inside the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(item.subtitle, color = TextSecondary, fontSize = 11.sp)
        }
    }
}
