/*
 * Checks the shift panel in three ways. Every menu entry opens a screen that back returns from.
 * Each indicator switch writes its elapsed seconds into the solar_turno preferences. The active
 * shift screen shows those totals until the shift ends. Rather than waiting in real time, elapse
 * moves the stored start timestamps back, so the next switch measures that span.
 * switchActiveIndicator is also called directly, and the last test ends by closing the session and
 * checking sign-out and the kept-session flag.
 */
package com.example.solarapp.panel

import com.example.solarapp.AppTest
import com.example.solarapp.openPanelAsNewUser
import com.example.solarapp.waitText
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.ui.screens.panel.switchActiveIndicator
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PanelShiftTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val turno get() = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)

    /** Moves the running indicator's start [seconds] back, as if that much time had gone by. */
    private fun elapse(seconds: Long) {
        // Only keys already set above zero are moved, so a shift or indicator that has not started
        // stays unset; all edits go into one commit. For example, elapse(1800) turns a start of t
        // into t - 1,800,000 ms.
        listOf("active_indicator_started_at", "turn_started_at").filter { turno.getLong(it, 0L) > 0L }
            .fold(turno.edit()) { edit, key -> edit.putLong(key, turno.getLong(key, 0L) - seconds * 1000L) }
            .commit()
    }

    @Test
    fun everyMenuEntryOpensItsScreenAndBackReturnsToThePanel() {
        scenario = openPanelAsNewUser(rule, "menu").second
        listOf(
            "Turno activo", "Registrar despacho", "Actividades auxiliares", "Reportes", "Evaluar empleador",
            "Mejores empleadores", "Documentos", "Perfil", "Seguridad y privacidad"
        ).forEach { entry ->
            click(entry)
            // Waiting for the panel title to disappear confirms the entry left the panel before
            // going back.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("PANEL DE TURNO").fetchSemanticsNodes().isEmpty() }
            // Presses back through the activity's OnBackPressedDispatcher.
            scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitText(rule, "PANEL DE TURNO")
        }
    }

    @Test
    fun panelRecordsEachIndicatorStretchUnderTheKeysTheShiftViewReads() {
        scenario = openPanelAsNewUser(rule, "panel").second
        click("INICIAR TURNO")
        assertTrue(turno.getBoolean("turn_active", false))
        assertTrue(turno.getLong("turn_started_at", 0L) > 0L)

        click("Conduccion")
        assertEquals("conduccion", turno.getString("active_indicator_key", null))
        // Half an hour of driving is simulated before the switch, so switching to Espera must
        // credit 1800 s to conduccion.
        elapse(1800)
        click("Espera")
        assertEquals("espera", turno.getString("active_indicator_key", null))
        assertEquals(1800L, turno.getLong("indicator_seconds_conduccion", 0L))

        elapse(600)
        // The auxiliary screen's confirmation records through the same switch.
        switchActiveIndicator(context, "auxiliares")
        // The 600 s go to espera, the indicator that was running when the switch happened.
        assertEquals(600L, turno.getLong("indicator_seconds_espera", 0L))
        elapse(300)
        // Ending the shift credits the last 300 s under auxiliares_seconds rather than an
        // indicator_seconds key, and it clears the running indicator.
        click("TERMINAR TURNO")
        assertFalse(turno.getBoolean("turn_active", true))
        assertEquals(300L, turno.getLong("auxiliares_seconds", 0L))
        assertNull(turno.getString("active_indicator_key", null))

        // Without a shift, choosing an indicator records nothing.
        switchActiveIndicator(context, "descanso")
        assertNull(turno.getString("active_indicator_key", null))
        assertEquals(0L, turno.getLong("indicator_seconds_descanso", 0L))
    }

    @Test
    fun activeShiftShowsTheRecordedShiftUntilItEndsAndClosingTheSessionReturnsToLogin() {
        scenario = openPanelAsNewUser(rule, "turno").second
        click("Turno activo")
        waitText(rule, "SIN TURNO ACTIVO")
        click("VOLVER AL PANEL")

        click("INICIAR TURNO")
        elapse(600)
        click("Conduccion")
        // Driving runs for 2 h 1 min 5 s, which is 7265 s, before Espera starts.
        elapse(2 * 3600 + 65)
        click("Espera")
        click("Turno activo")
        waitText(rule, "JORNADA EN CURSO")
        waitText(rule, "Indicador actual: Espera")
        // Total elapsed time is 600 + 7265 = 7865 s, shown as 02:11:05.
        rule.onNodeWithText("02:11:05").assertExists()
        // Driving time, both on its own line and in the operational total.
        assertEquals(2, rule.onAllNodesWithText("02:01:05").fetchSemanticsNodes().size)
        // While Espera is the current indicator, this prompt appears on the active shift screen.
        rule.onNodeWithText("Confirmar motivo de espera para dejar respaldo laboral del tiempo detenido.").assertExists()

        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("TERMINAR TURNO")
        click("Turno activo")
        waitText(rule, "SIN TURNO ACTIVO")
        click("VOLVER AL PANEL")

        click("Cerrar sesion")
        waitText(rule, "ENTRAR AL SISTEMA")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Closing the session both signs out of Firebase and turns off the kept-session flag.
        assertFalse(SessionPrefs.keepSessionEnabled(context))
    }
}
