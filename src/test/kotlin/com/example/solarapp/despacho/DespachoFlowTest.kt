/*
 * Robolectric tests of the shift screens: registering a dispatch with address picking and
 * validation, taking a shared dispatch announced by speech, and starting an auxiliary task. Each
 * test creates a verified user with a kept session and may seed Firestore through a hook. It then
 * launches MainActivity and taps INICIAR TURNO. Assertions read the texts on screen and the
 * solar_turno preferences the app writes. The last test checks the strict DD/MM/AAAA date parser
 * directly.
 */
package com.example.solarapp.despacho

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.MainActivity
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.ui.screens.despacho.parseInputDate
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A 1400 dp tall screen keeps more of the long forms visible alongside performScrollTo.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DespachoFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val auth get() = FirebaseAuth.getInstance()
    private val turno get() = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
    /**
     * Set by loggedInWithShift and closed after each test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun signedOut() {
        // Each test starts signed out, so only its own user's session is kept.
        auth.signOut()
        idle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Drains the main looper before reading the result; Task.getResult throws when the task has
     * not finished.
     */
    private fun <T> done(task: Task<T>): T {
        idle()
        return task.result
    }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitText(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
        idle()
    }

    /**
     * Text input appends to the field's content; the date retry uses performTextReplacement to
     * overwrite instead.
     */
    private fun type(label: String, value: String) =
        rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /** A verified user with a kept session opens on the panel and starts a shift there. */
    private fun loggedInWithShift(email: String, before: (String) -> Unit = {}) {
        val user = done(auth.createUserWithEmailAndPassword(email, "123456")).user!!
        done(user.sendEmailVerification())
        done(auth.applyActionCode(auth.sentCodes.last { it.email == email && it.mode == "verifyEmail" }.code))
        done(FirebaseFirestore.getInstance().collection("usuarios").document(user.uid).set(
            mapOf("correo" to email, "registroUsuarioSolar" to true, "emailVerificado" to true)
        ))
        // The hook runs after the profile is written and before launch, so anything it seeds in
        // Firestore is already there when the app opens.
        before(user.uid)
        SessionPrefs.setKeepSessionEnabled(context, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("INICIAR TURNO")
    }

    /** Picks an address through the picker: the typed text comes back as the only prediction. */
    private fun pickAddress(field: String, text: String) {
        click(field)
        waitText("Buscar direccion")
        rule.onNodeWithText("Buscar direccion").performTextInput(text)
        // The search field also contains the typed text, so the prediction is the matching node
        // without a set-text action.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and !hasSetTextAction()).performClick()
        idle()
        // The picker has closed once its search field is gone.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Buscar direccion").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun dispatchIsCheckedStoredAndShownOnTheActiveShift() {
        loggedInWithShift("despacho.flujo@solar.test")
        click("Turno activo")
        click("REGISTRAR DESPACHO")
        waitText("INICIAR DESPACHO")
        // The coordinates inside the origin text come back as its stored latlng, -33.45,-70.66.
        pickAddress("Direccion de origen", "Bodega Central -33.45,-70.66")
        // Without coordinates Places can't locate it: the typed text is kept with none.
        pickAddress("Direccion de destino", "Puerto de San Antonio")
        waitText("No se encontraron coordenadas para la direccion (codigo 13); se guarda el texto ingresado.")

        // 31/02/2025 is not a real day, so the date message comes first; the missing client is
        // reported only after a valid date.
        type("Fecha despacho: DD/MM/AAAA", "31/02/2025")
        click("INICIAR DESPACHO")
        waitText("Ingresa una fecha valida DD/MM/AAAA")

        // The invalid date stays in the field, so it is replaced by matching its text rather than
        // typed again.
        rule.onNodeWithText("31/02/2025").performTextReplacement("05/03/2025")
        click("INICIAR DESPACHO")
        waitText("Ingresa el cliente del despacho")

        type("Cliente", "Agricola sur")
        // 15.000 is stored as 15000, and the client is stored uppercased as AGRICOLA SUR.
        type("Asignacion para gastos operativos", "15.000")
        click("INICIAR DESPACHO")
        // route_active turning true marks the dispatch as saved.
        rule.waitUntil(5_000) { turno.getBoolean("route_active", false) }

        assertEquals("AGRICOLA SUR", turno.getString("despacho_cliente", null))
        assertEquals("Bodega Central -33.45,-70.66", turno.getString("despacho_origen", null))
        assertEquals("-33.45,-70.66", turno.getString("despacho_origen_latlng", null))
        assertEquals("Puerto de San Antonio", turno.getString("despacho_destino", null))
        // The destination without coordinates keeps an empty latlng, not null.
        assertEquals("", turno.getString("despacho_destino_latlng", null))
        assertEquals("15000", turno.getString("assigned_amount", null))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("INICIAR DESPACHO").fetchSemanticsNodes().isEmpty() }

        // Back from the map lands on the active shift, the dispatch form having left the stack.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idle()
        waitText("VOLVER AL MAPA")
        waitText("AGRICOLA SUR")
        waitText("Bodega Central -33.45,-70.66")
        waitText("Puerto de San Antonio")
        // The stored 15000 is shown formatted as $15.000 on the active shift.
        waitText("$15.000")
    }

    @Test
    fun sharedDispatchIsAnnouncedTakenAndLeavesThePendingList() {
        var shared: DocumentReference? = null
        // The hook seeds a pending shared dispatch, d1, under the user's despachosCompartidos
        // before the app opens.
        loggedInWithShift("despacho.compartido@solar.test") { uid ->
            shared = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("despachosCompartidos").document("d1")
            done(shared!!.set(mapOf("cliente" to "Vinos del valle", "origen" to "Curico", "destino" to "Talca", "asignacion" to "20000", "estado" to "pendiente")))
        }
        click("Registrar despacho")
        waitText("Vinos del valle - Talca")
        // Robolectric's TextToSpeech shadow records the last spoken text, which must announce the
        // seeded dispatch.
        assertEquals("Nuevo despacho compartido para Vinos del valle, destino Talca",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        click("Tomar despacho compartido")
        type("Fecha despacho: DD/MM/AAAA", "05/03/2025")
        click("INICIAR DESPACHO")
        rule.waitUntil(5_000) { turno.getBoolean("route_active", false) }
        assertEquals("VINOS DEL VALLE", turno.getString("despacho_cliente", null))
        assertEquals("20000", turno.getString("assigned_amount", null))
        // Taking the dispatch changes its Firestore estado from pendiente to tomado; the
        // uppercased client and the amount come from the shared document.
        assertEquals("tomado", done(shared!!.get()).getString("estado"))
    }

    @Test
    fun auxiliaryTaskNeedsNameAndDetailThenBecomesTheFocus() {
        loggedInWithShift("auxiliar.flujo@solar.test")
        click("Actividades auxiliares")
        click("Otros")
        // Confirming with name and detail empty is refused with the completion message.
        click("CONFIRMAR Y VOLVER")
        waitText("Completa el nombre y detalle de la actividad")

        type("Nombre de la tarea", "Limpieza")
        type("Detalle de la actividad", "paneles")
        click("CONFIRMAR Y VOLVER")
        waitText("PANEL DE TURNO")
        assertEquals("auxiliares", turno.getString("active_indicator_key", null))
        // The task becomes the active indicator, with name and detail joined by ' - '.
        assertEquals("Limpieza - paneles", turno.getString("auxiliares_detalle", null))

        click("Turno activo")
        // The active shift then names auxiliary tasks as its current indicator.
        waitText("Indicador actual: Tareas auxiliares")
    }

    @Test
    fun inputDatesAreStrictDayMonthYear() {
        // 29/02 parses in the leap year 2024 but not in 2025; ISO order and empty text also give
        // null.
        assertEquals(LocalDate.of(2024, 2, 29), parseInputDate("29/02/2024"))
        assertNull(parseInputDate("29/02/2025"))
        assertNull(parseInputDate("2025-03-05"))
        assertNull(parseInputDate(""))
    }
}
