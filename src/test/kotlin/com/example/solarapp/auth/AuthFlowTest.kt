/*
 * Robolectric tests of sign-in, registration, password reset, kept sessions and local backup. They
 * drive MainActivity through Compose and check both the screens and the stored data. Each test
 * starts signed out and online. Helpers create users directly through FirebaseAuth and Firestore,
 * wait for texts and fill the two login fields. Tasks are read through done, which drains the main
 * looper first, and launch replaces any open activity so a test can relaunch to simulate a cold
 * start.
 */
package com.example.solarapp.auth

import com.example.solarapp.AppTest
import com.example.solarapp.setOnline
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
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
import com.example.solarapp.data.SolarTurnoCloudSync
import com.example.solarapp.ui.screens.auth.esRutInputPermitido
import com.example.solarapp.ui.screens.auth.normalizarRutInput
import com.example.solarapp.ui.screens.auth.validarRut
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The qualifiers fix a 411 by 891 dp screen, so layouts and scrolling are the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthFlowTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()

    // The host's network.
    private val connectivity get() = shadowOf((context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager))

    @Before
    fun signedOutAndOnline() {
        // Signing out and idling first means no test inherits a session; setOnline then adds the
        // internet capability the login checks.
        auth.signOut()
        idle()
        setOnline()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling lets completion callbacks posted to the main looper run; Task.getResult throws if the
     * task is still pending or has failed, so a stalled step fails here.
     */
    private fun <T> done(task: Task<T>): T {
        idle()
        return task.result
    }

    private fun launch(link: String? = null) {
        // Closing the previous scenario keeps one activity alive, so a second launch acts as a
        // fresh start.
        scenario?.close()
        val intent = Intent(context, MainActivity::class.java)
        // setAction returns the intent, so the link becomes the data of a VIEW intent, the way an
        // opened link arrives.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        scenario = ActivityScenario.launch(intent)
    }

    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the latest code for the email and mode, and throws NoSuchElementException when none
     * was sent.
     */
    private fun code(email: String, mode: String) = auth.sentCodes.last { it.email == email && it.mode == mode }.code

    private fun usuario(uid: String) = done(db.collection("usuarios").document(uid).get())

    /**
     * Every user gets key 123456 and a profile whose flag mirrors verified; signing out at the end
     * leaves the app to do its own sign-in.
     */
    private fun newUser(email: String, verified: Boolean = true): String {
        val user = done(auth.createUserWithEmailAndPassword(email, "123456")).user!!
        if (verified) {
            done(user.sendEmailVerification())
            done(auth.applyActionCode(code(email, "verifyEmail")))
        }
        done(db.collection("usuarios").document(user.uid).set(
            mapOf("uid" to user.uid, "correo" to email, "registroUsuarioSolar" to true, "emailVerificado" to verified)
        ))
        auth.signOut()
        idle()
        return user.uid
    }

    private fun login(email: String, key: String) {
        waitText("ENTRAR AL SISTEMA")
        // Assumes the email field is the first editable node and the key field the second;
        // replacement instead of input keeps repeated logins from appending text.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(email)
        fields[1].performTextReplacement(key)
        rule.onNodeWithText("ENTRAR AL SISTEMA").performClick()
        idle()
    }

    @Test
    fun startShowsSplashThenLogin() {
        // The biometric flag is set before launch so the assertion below can show that startup
        // removes it.
        context.getSharedPreferences("solar_security", Context.MODE_PRIVATE).edit()
            .putBoolean("biometric_quick_login_enabled", true).commit()
        launch()
        waitText("Cargando recursos del sistema")
        waitText("ENTRAR AL SISTEMA")
        assertFalse(context.getSharedPreferences("solar_security", Context.MODE_PRIVATE).contains("biometric_quick_login_enabled"))
        assertTrue(Places.isInitialized())
    }

    @Test
    fun registerVerifyAndLogIn() {
        val email = "registro@auth.solar.test"
        launch()
        waitText("Registrate aqui")
        rule.onNodeWithText("Registrate aqui").performClick()
        waitText("REGISTRO DE USUARIO")
        rule.onNodeWithText("Ej: Juan Perez Guerra").performTextInput("Ana Rojas")
        rule.onNodeWithText("Selecciona tu pais").performClick()
        rule.onNodeWithText("Chile - CLP").performClick()
        rule.onNodeWithText("+56912345678").performTextInput("+56911112222")
        // Both email fields show the same placeholder. Once the first is filled its placeholder
        // disappears, so the single match on the next line is the second field.
        rule.onAllNodesWithText("correo@ejemplo.com")[0].performTextInput(email)
        rule.onNodeWithText("correo@ejemplo.com").performTextInput(email)
        rule.onNodeWithText("6 digitos numericos").performTextInput("246810")
        rule.onNodeWithText("Repite tu clave").performTextInput("246810")
        rule.onNodeWithText("REGISTRARSE").performScrollTo().performClick()
        idle()
        waitText("VALIDA TU CUENTA")

        // Registration leaves the new user signed in, so its uid can be read here; picking Chile -
        // CLP stores paisCodigo CL.
        val uid = auth.currentUser!!.uid
        val perfil = usuario(uid)
        assertEquals(email, perfil.getString("correo"))
        assertEquals("CL", perfil.getString("paisCodigo"))
        assertEquals(false, perfil.getBoolean("emailVerificado"))
        // The account is verified outside the app. The profile still says false at this point, and
        // the check after login shows the app updating it.
        done(auth.applyActionCode(code(email, "verifyEmail")))

        rule.onNodeWithText("VOLVER AL INICIO DE SESION").performClick()
        login(email, "246810")
        waitText("PANEL DE TURNO")
        assertEquals(true, usuario(uid).getBoolean("emailVerificado"))
    }

    @Test
    fun loginRejectionsShowTheirMessageAndAreLogged() {
        newUser("clave@auth.solar.test")
        newUser("pendiente@auth.solar.test", verified = false)
        launch()

        // Three rejected logins in turn: an unknown email, a wrong key and an unverified account,
        // each with its own message.
        login("nadie@auth.solar.test", "123456")
        waitText("Cuenta no registrada. Debes registrarte antes de ingresar.")
        login("clave@auth.solar.test", "999999")
        waitText("Correo o contrasena incorrectos.")
        login("pendiente@auth.solar.test", "123456")
        waitText("Cuenta no verificada. Revisa tu correo o reenvia el link de validacion.")
        rule.onNodeWithText("REENVIAR LINK DE VALIDACION").performClick()
        idle()
        waitText("Enviamos un nuevo link de validacion a tu correo.")
        // The unverified attempt must not leave anyone signed in, even after the link is resent.
        assertNull(auth.currentUser)

        // The credentials here are valid, so the only reason left to reject them is the inactive
        // network.
        connectivity.setDefaultNetworkActive(false)
        login("clave@auth.solar.test", "123456")
        waitText("Sin conexion. Verifica tu internet e intenta nuevamente.")

        // Each logged line ends with its reason after the last '|'; the last four reasons must
        // match the four attempts, in order.
        val log = context.getSharedPreferences("solar_security_events", Context.MODE_PRIVATE)
            .getString("failed_login_attempts", "")!!.lines()
        assertEquals(
            listOf("cuenta_no_registrada", "credenciales_invalidas", "correo_no_verificado", "sin_conexion"),
            log.takeLast(4).map { it.substringAfterLast('|') }
        )
    }

    @Test
    fun askForPasswordReset() {
        newUser("olvido@auth.solar.test")
        launch()
        waitText("Olvide mi contrasena")
        rule.onNodeWithText("Olvide mi contrasena").performClick()
        waitText("RECUPERAR CLAVE")
        rule.onNodeWithText("correo@dominio.example").performTextInput("olvido@auth.solar.test")
        rule.onNodeWithText("RECUPERAR CLAVE").performClick()
        idle()
        waitText("Hemos enviado un correo de recuperacion. Revisa tu bandeja de entrada o spam.")
        // The reset request shows up as a recorded code of mode resetPassword for the typed email.
        assertTrue(auth.sentCodes.any { it.email == "olvido@auth.solar.test" && it.mode == "resetPassword" })
    }

    @Test
    fun resetLinkSetsNewKeyThenLogin() {
        val email = "reset@auth.solar.test"
        newUser(email)
        done(auth.sendPasswordResetEmail(email))
        // The reset code travels inside an encoded continueUrl while the outer link says
        // mode=signIn, so the app must read the nested URL to open the new key screen.
        val continueUrl = Uri.encode("https://solar.example/reset?mode=resetPassword&oobCode=${code(email, "resetPassword")}")
        launch("https://solar.firebaseapp.com/__/auth/action?mode=signIn&continueUrl=$continueUrl")
        waitText("NUEVA CLAVE DE ACCESO")
        rule.onNodeWithText("6 digitos numericos").performTextInput("654321")
        rule.onNodeWithText("Repite tu clave").performTextInput("654321")
        rule.onNodeWithText("GUARDAR NUEVA CLAVE").performClick()
        idle()
        login(email, "654321")
        waitText("PANEL DE TURNO")
    }

    @Test
    fun keptSessionOpensPanelOtherwiseLogin() {
        val email = "sesion@auth.solar.test"
        newUser(email)
        done(auth.signInWithEmailAndPassword(email, "123456"))
        // A signed-in user plus the kept-session flag makes the launch open the panel directly.
        SessionPrefs.setKeepSessionEnabled(context, true)
        launch()
        waitText("PANEL DE TURNO")

        // With the flag off, relaunching shows login and also ends the existing session.
        SessionPrefs.setKeepSessionEnabled(context, false)
        launch()
        waitText("ENTRAR AL SISTEMA")
        assertNull(auth.currentUser)
    }

    @Test
    fun backupAfterDebounceIsRestoredOnAnotherSignIn() {
        val email = "respaldo@auth.solar.test"
        val uid = newUser(email)
        val turno = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
        launch()
        login(email, "123456")
        waitText("PANEL DE TURNO")

        // 400000 characters are expected not to fit in one chunk; a manifest chunkCount of at
        // least 2 shows the value was split.
        val largo = "r".repeat(400_000)
        turno.edit().putBoolean("route_active", true).putString("despacho_cliente", largo).apply()
        // Advancing the clock 1.6 seconds lets the debounced upload fire, and the following idle
        // runs what it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        idle()
        val respaldo = db.collection("usuarios").document(uid).collection("respaldoLocal")
        val manifest = done(respaldo.document("solar_turno_manifest").get())
        assertTrue((manifest.getLong("chunkCount") ?: 0L) >= 2L)

        auth.signOut()
        idle()
        // Local state is cleared after sign-out, so the values can only come back from the cloud
        // backup on the next login.
        turno.edit().clear().commit()
        launch()
        login(email, "123456")
        waitText("PANEL DE TURNO")
        assertEquals(largo, turno.getString("despacho_cliente", null))
        assertTrue(turno.getBoolean("route_active", false))
    }

    @Test
    fun restoreCutShortByAnotherUserOrSignOutAnswersFalse() {
        val antes = newUser("antes@auth.solar.test")
        newUser("despues@auth.solar.test")
        val respaldo = db.collection("usuarios").document(antes).collection("respaldoLocal")
        // A one-chunk backup is seeded for the first user only, holding a single string entry.
        done(respaldo.document("solar_turno_manifest").set(mapOf("chunkCount" to 1)))
        done(respaldo.document("solar_turno_0000").set(mapOf("entries" to listOf(
            mapOf("key" to "despacho_cliente", "type" to "string", "value" to "Cliente de antes")
        ))))
        val turno = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
        turno.edit().clear().commit()
        launch()
        waitText("ENTRAR AL SISTEMA")
        val results = mutableListOf<String>()

        // Neither sign-in nor restore is awaited. The first restore is overtaken by the second
        // user's sign-in and answers false, while the second user's restore completes with nothing
        // to bring back.
        auth.signInWithEmailAndPassword("antes@auth.solar.test", "123456")
        SolarTurnoCloudSync.restoreCurrentUser(context) { results += "antes $it" }
        auth.signOut()
        auth.signInWithEmailAndPassword("despues@auth.solar.test", "123456")
        SolarTurnoCloudSync.restoreCurrentUser(context) { results += "despues $it" }
        idle()
        assertEquals(listOf("antes false", "despues true"), results)
        // The overtaken restore wrote nothing, so the first user's client value never reaches
        // local storage.
        assertNull(turno.getString("despacho_cliente", null))

        auth.signInWithEmailAndPassword("antes@auth.solar.test", "123456")
        SolarTurnoCloudSync.restoreCurrentUser(context) { results += "de nuevo $it" }
        // Signing out before the looper runs cuts this restore short as well, and again nothing is
        // stored.
        auth.signOut()
        idle()
        assertEquals("de nuevo false", results.last())
        assertNull(turno.getString("despacho_cliente", null))
    }

    @Test
    fun rutRules() {
        // 12.345.678-5 passes and -4 fails: for 12345678 the weighted modulo-11 sum is 138, 138
        // mod 11 is 6, and 11 - 6 gives the check digit 5.
        assertTrue(validarRut("12.345.678-5"))
        assertFalse(validarRut("12.345.678-4"))
        assertFalse(validarRut("K5"))
        // Normalizing trims spaces, drops the dots and the dash and uppercases k. Input may have K
        // at the end, as in 1234567K, but not in the middle, as in 12K4.
        assertEquals("12345678K", normalizarRutInput(" 12.345.678-k "))
        assertTrue(esRutInputPermitido("1234567K"))
        assertFalse(esRutInputPermitido("12K4"))
    }
}
