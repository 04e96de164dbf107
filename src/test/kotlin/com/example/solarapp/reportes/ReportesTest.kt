/*
 * Tests the period report. A shift is written straight into the solar_turno preferences together
 * with a contract snapshot, and the report screen is then checked for its comparisons, shared text
 * and PDF export. The report, rest and proration helpers are also called directly with fixed
 * inputs. clean runs before each test and signs out and clears those preferences, so every test
 * starts from an empty period. Share and export results are read through chosen, which unwraps the
 * intent the activity started.
 */
package com.example.solarapp.reportes

import com.example.solarapp.AppTest
import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.MainActivity
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.data.reportes.calculateExpectedRestFromRegisteredRules
import com.example.solarapp.data.reportes.prorateContractBase
import com.example.solarapp.data.reportes.saveContractConditionsSnapshot
import com.example.solarapp.ui.screens.despacho.recordMapEvent
import com.example.solarapp.ui.screens.reportes.buildPeriodReport
import com.example.solarapp.ui.screens.reportes.formatPdfHours
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no PdfDocument (its natives are empty, so a new document reads as closed): this
 * host-only shadow gives the document and its page a handle; drawing runs on the legacy Canvas.
 */
@Implements(PdfDocument::class)
class ShadowHostPdfDocument {
    /**
     * The handle returned here is passed back into the other natives, which ignore it.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1L
    @Implementation protected fun nativeFinishPage(document: Long) {}
    /**
     * Writes nothing to the stream; the export test checks only that the file exists.
     */
    @Implementation protected fun nativeWriteTo(document: Long, out: java.io.OutputStream, chunk: ByteArray) {}
    @Implementation protected fun nativeClose(document: Long) {}

    companion object {
        @JvmStatic @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostPdfDocument::class])
class ReportesTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)

    @Before
    fun clean() {
        FirebaseAuth.getInstance().signOut()
        // Removes shift data left by another test; commit writes synchronously, so the data is
        // gone before the next step.
        prefs.edit().clear().commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idles the main looper first so the task can complete, then reads its result.
     */
    private fun <T> done(task: Task<T>): T = idle().let { task.result }
    /**
     * Matches substrings, so text inside a longer line counts, and waits up to 15 s.
     */
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A verified user with "keep session" goes from the splash to the panel, then to the reports. */
    private fun openReports(email: String) {
        val auth = FirebaseAuth.getInstance()
        val user = done(auth.createUserWithEmailAndPassword(email, "123456")).user!!
        done(user.sendEmailVerification())
        // Also filters by mode, so a code sent to the same address for another purpose is not
        // applied.
        done(auth.applyActionCode(auth.sentCodes.last { it.email == email && it.mode == "verifyEmail" }.code))
        done(FirebaseFirestore.getInstance().collection("usuarios").document(user.uid)
            .set(mapOf("uid" to user.uid, "correo" to email, "registroUsuarioSolar" to true, "emailVerificado" to true)))
        SessionPrefs.setKeepSessionEnabled(context, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Reaching the panel shows that the kept session skipped the login.
        waitText("PANEL DE TURNO")
        rule.onNodeWithText("Reportes").performScrollTo().performClick()
        waitText("ACTUALIZAR REPORTE")
    }

    /**
     * Writes one shift directly: started a second ago, with 7 h driving, the given waiting time, 1
     * h auxiliary work, 30 min rest, dispatch fields and an assigned amount.
     */
    private fun recordShift(waitingSeconds: Long) {
        prefs.edit()
            .putLong("turn_started_at", System.currentTimeMillis() - 1_000L)
            .putLong("indicator_seconds_conduccion", 7 * 3600L)
            .putLong("indicator_seconds_espera", waitingSeconds)
            .putLong("auxiliares_seconds", 3600L)
            .putLong("indicator_seconds_descanso", 1800L)
            .putString("despacho_cliente", "Frutas del Sur")
            .putString("despacho_origen", "Santiago")
            .putString("despacho_destino", "Rancagua")
            .putString("assigned_amount", "40000")
            .commit()
        // The contract snapshot is dated one day back. Its terms are 180 h a month over 21 days of
        // reference, 20 h of waiting, at most 5 h of continuous driving with 2 h of rest, and 10 h
        // of rest in 24 h. These terms feed the prorated bases and the rest checks below.
        saveContractConditionsSnapshot(prefs, System.currentTimeMillis() - 86_400_000L, mapOf(
            "contractType" to "Art. 25 bis", "workerRole" to "Conductor", "laborArticleId" to "cl_art_25_bis_carga_interurbana",
            "contractMonthlyHours" to "180", "contractPeriodDays" to "21", "contractWaitingHours" to "20",
            "contractMaxContinuousDrivingHours" to "5", "contractDrivingRestHours" to "2", "contractRest24hHours" to "10",
            "dailyViatico" to "$20.000"
        ))
    }

    private fun chosen(): Intent {
        var started: Intent? = null
        // Read on the activity, because the share and the export are started from it.
        scenario!!.onActivity { started = shadowOf(it).nextStartedActivity }
        // The started intent is a chooser; its EXTRA_INTENT holds the actual send intent.
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun reportOfRecordedShiftComparesSharesAndExports() {
        // Three hours of waiting is far above 20 h prorated to one day (about 0.67 h in a 30-day
        // month).
        recordShift(waitingSeconds = 3 * 3600L)
        openReports("reporte@solar.test")
        // What the app records elsewhere: the dispatch document, a route event, a reception, profile and employer.
        prefs.edit().putString("despacho_documento", "Factura F-778").commit()
        recordMapEvent(context, "ruta_recalculada", "Desvio detectado a 60 m de la ruta")
        val usuario = FirebaseFirestore.getInstance().collection("usuarios").document(FirebaseAuth.getInstance().currentUser!!.uid)
        usuario.set(mapOf("nombre" to "Ana Rojas", "telefono" to "+56911112222"), SetOptions.merge())
        usuario.collection("empleador").document("principal")
            .set(mapOf("razonSocial" to "Transportes Andes SpA", "rutEmpresa" to "76.123.456-7", "giro" to "Transporte de carga"))
        usuario.collection("recepcionesEquipos").document("r1").set(mapOf("patente" to "KJ-4455", "creadoEn" to System.currentTimeMillis()))
        // Refreshing the report picks up the writes above; the one recorded route event makes the
        // single alert.
        click("ACTUALIZAR REPORTE")
        waitText("Existen 1 alerta(s) o evento(s)")

        // 8 h of labor (driving + auxiliary) against the month's 180 h prorated to one day.
        val base = (180.0 / YearMonth.now().lengthOfMonth()).formatPdfHours()
        rule.onNodeWithText("Jornada contractual del periodo").performScrollTo()
        rule.onNodeWithText(base).assertExists()
        rule.onNodeWithText("8 h 00 min").assertExists()
        // Three comparison rows must report an excess.
        assertEquals(3, rule.onAllNodesWithText("Excedente observado").fetchSemanticsNodes().size)
        rule.onNodeWithText("Descanso pendiente").assertExists()
        rule.onNodeWithText("Dentro de base registrada").assertExists()
        rule.onNodeWithText("Jornada contractual del periodo: adicional del periodo por", substring = true).performScrollTo()

        rule.onNodeWithText("COMPARTIR REPORTE").performScrollTo().performClick()
        val text = chosen().getStringExtra(Intent.EXTRA_TEXT)!!
        // Only the SOL- prefix of the report id is checked.
        assertTrue(text, text.startsWith("Reporte App Solar\nID informe: SOL-"))
        // Seven hours of driving is printed as 07:00:00.
        assertTrue(text, "Conduccion: 07:00:00" in text && "Cliente: Frutas del Sur" in text && "\nDescanso obligatorio esperado: descanso pendiente" in text)
        listOf(
            "Documento: Factura F-778", "Patentes periodo: KJ-4455", "| ruta_recalculada | Desvio detectado a 60 m", "Trabajador: Ana Rojas",
            "Telefono trabajador: +56911112222", "Empresa: Transportes Andes SpA", "RUT empresa: 76.123.456-7", "Actividad economica: Transporte de carga"
        ).forEach { assertTrue(it, it in text) }

        // Export must produce a PDF and hand it out through the app's FileProvider authority.
        rule.onNodeWithText("EXPORTAR PDF").performScrollTo().performClick()
        val pdf = chosen()
        val uri = pdf.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("application/pdf", pdf.type)
        assertEquals("com.example.solarapp.fileprovider", uri.authority)
        // The URI's last path segment names the file in cacheDir.
        assertTrue(File(context.cacheDir, uri.lastPathSegment!!).exists())
    }

    @Test
    fun emptyPeriodSaysSo() {
        openReports("vacio@solar.test")
        waitText("Sin registros en el periodo")
        // With no records, the share button is not shown.
        assertTrue(rule.onAllNodesWithText("COMPARTIR REPORTE").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun waitingStatusFollowsTheProratedBase() {
        val days = YearMonth.now().lengthOfMonth()
        // One minute below the prorated waiting base of 20 h divided by the month's days, in
        // seconds; for a 30-day month that is 2400 - 60 = 2340 s.
        recordShift(waitingSeconds = (20.0 / days * 3600).toLong() - 60)
        // Builds the report without the UI; the first value is the report and the second the
        // snapshot.
        val within = buildPeriodReport(prefs, context).first.comparisonItems().single { it.label.startsWith("Tiempo maximo") }
        assertEquals("Dentro de base registrada", within.status)
        // recordShift rewrites the same keys, so only the waiting time changes, now one minute
        // over the base.
        recordShift(waitingSeconds = (20.0 / days * 3600).toLong() + 60)
        val (report, snapshot) = buildPeriodReport(prefs, context)
        assertEquals("Excedente observado", report.comparisonItems().single { it.label.startsWith("Tiempo maximo") }.status)
        // Without profile, employer or receptions the report keeps its placeholders.
        val body = report.toShareBody()
        assertTrue(body, "Trabajador: Pendiente perfil trabajador" in body && "Empresa: Pendiente de asociar" in body && "Patentes periodo: Sin equipos" in body)
        // No employer document was written, so the snapshot has no employer.
        assertEquals(null, snapshot.employer)
        // Allowance generated: $20.000 a day over 180 h / 21 days of reference, for 8 h of labor.
        assertEquals(Math.round(20000 / (180.0 / 21) * 8), snapshot.financialTotals.viaticumBalance)
    }

    @Test
    fun expectedRestIsTheLargerOfDailyAndDrivingRest() {
        // 11 h driven, 5 h limit: 2 blocks x 2 h plus 1 residual hour x 24 min = 4.4 h.
        assertEquals(15840L, calculateExpectedRestFromRegisteredRules(1, 11 * 3600L, null, 5.0, 2.0, 24.0).expectedSeconds)
        // With a 10 h daily rest, 36000 s is larger than the 15840 s of driving rest.
        assertEquals(36000L, calculateExpectedRestFromRegisteredRules(1, 11 * 3600L, 10.0, 5.0, 2.0, 24.0).expectedSeconds)
        // With zero days and no driving there is no expected rest, even with rules set.
        assertEquals(null, calculateExpectedRestFromRegisteredRules(0, 0L, 10.0, 5.0, 2.0, null).expectedSeconds)
    }

    @Test
    fun prorationSumsTheFractionOfEachMonth() {
        // 15 Jan to 14 Feb 2024 inclusive covers 17 of January's 31 days and 14 of February's 29.
        val base = prorateContractBase(180.0, 21.0, null, LocalDate.of(2024, 1, 15), LocalDate.of(2024, 2, 14))
        assertEquals(180.0 * (17.0 / 31 + 14.0 / 29), base.laborHours!!, 1e-9)
        // No waiting base is given, so none is prorated.
        assertEquals(null, base.waitingHours)
        // Without dates, the monthly base is returned whole.
        assertEquals(180.0, prorateContractBase(180.0, null, null, null, null).laborHours!!, 0.0)
    }
}
