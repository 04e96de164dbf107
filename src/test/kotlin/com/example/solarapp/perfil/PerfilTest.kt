/*
 * Exercises the profile and privacy screens with a signed-in, verified user whose usuarios
 * document is seeded before launch. openPanel builds that user from scratch each time, with a
 * unique address and a verified email. It then sets the kept-session flag and launches
 * MainActivity, which lands on the panel. The tests check what each screen writes: the public
 * identity goes into perfilesPublicos, usuarios and local preferences, and personal data goes into
 * usuarios while the login keeps working. A deletion request goes into solicitudesEliminacion,
 * together with sign-out and cleared local data. nickRules checks the nick helpers directly,
 * without UI.
 */
package com.example.solarapp.perfil

import com.example.solarapp.waitText
import com.example.solarapp.AppTest
import com.example.solarapp.setOnline
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.MainActivity
import com.example.solarapp.data.SessionPrefs
import com.example.solarapp.data.social.cleanSolarNick
import com.example.solarapp.data.social.isValidSolarNick
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class PerfilTest : AppTest() {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
    /**
     * Set by openPanel and read later to check the stored and displayed address.
     */
    private lateinit var email: String

    /** A verified, registered user with a kept session: the app opens on the panel. */
    private fun openPanel(): String {
        // Signs out any user left from an earlier test before creating a new one.
        auth.signOut()
        // nanoTime makes every address distinct, so account creation never meets an existing
        // account.
        email = "perfil${System.nanoTime()}@solar.test"
        val uid = auth.createUserWithEmailAndPassword(email, "123456").result.user!!.uid
        auth.currentUser!!.sendEmailVerification()
        // Applies the most recent code sent to this address, which marks its email as verified.
        auth.applyActionCode(auth.sentCodes.last { it.email == email }.code)
        db.collection("usuarios").document(uid).set(mapOf(
            "uid" to uid, "correo" to email, "nombre" to "Ana Rojas", "telefono" to "+56911112222",
            "registroUsuarioSolar" to true, "emailVerificado" to true
        ))
        // Set before launch so the app starts on the panel instead of the login.
        SessionPrefs.setKeepSessionEnabled(context, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Evaluar empleador")
        return uid
    }

    private fun waitFor(text: String) = waitText(rule, text)

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches only editable nodes that carry the label, so plain text with the same words is not
     * picked.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun savesPublicIdentityAfterRefusingShortNick() {
        val uid = openPanel()
        tap("Perfil")
        waitFor("MI PERFIL")
        tap("CONFIGURAR IDENTIDAD SOLAR")
        // Two characters is below the 3 to 24 range, so saving must fail and no public profile may
        // be written.
        field("Nick o apodo Solar").performTextReplacement("Jo")
        tap("GUARDAR IDENTIDAD SOLAR")
        rule.onNodeWithText("Usa un apodo de 3 a 24 caracteres").assertExists()
        assertFalse(db.collection("perfilesPublicos").document(uid).get().result.exists())

        field("Nick o apodo Solar").performTextReplacement("Sol Ra")
        tap("ELEGIR AVATAR")
        // Picks the avatar by its displayed text; the same string must then appear in Firestore
        // and in preferences.
        tap("\uD83E\uDD8A")
        tap("GUARDAR IDENTIDAD SOLAR")
        // Lets the save settle before the documents are read.
        rule.waitForIdle()

        val public = db.collection("perfilesPublicos").document(uid).get().result
        assertEquals("Sol Ra", public.getString("nick"))
        assertEquals("\uD83E\uDD8A", public.getString("avatar"))
        val user = db.collection("usuarios").document(uid).get().result
        assertEquals("Sol Ra", user.getString("solarAlias"))
        assertEquals("\uD83E\uDD8A", user.getString("solarAvatarId"))
        // Saving the identity leaves the rest of the usuarios document, such as correo, unchanged.
        assertEquals(email, user.getString("correo"))
        assertEquals("Sol Ra", prefs.getString("solar_public_nick", null))
        assertEquals("\uD83E\uDD8A", prefs.getString("solar_public_avatar", null))
    }

    @Test
    fun savesPersonalDataAndKeepsTheLogin() {
        val uid = openPanel()
        tap("Perfil")
        waitFor("Ana Rojas")
        rule.onNodeWithText(email).assertExists()
        rule.onNodeWithText("+56911112222").assertExists()
        tap("EDITAR DATOS PERSONALES")
        field("Nombre y apellidos").performTextReplacement("Ana Rojas Soto")
        // The email field is replaced, but the check below expects correo unchanged, so this form
        // does not move the login address.
        field("Correo electronico").performTextReplacement("otro@solar.test")
        tap("GUARDAR DATOS PERSONALES")
        waitFor("EDITAR DATOS PERSONALES")

        val user = db.collection("usuarios").document(uid).get().result
        assertEquals("Ana Rojas Soto", user.getString("nombre"))
        assertEquals(email, user.getString("correo"))
        rule.onNodeWithContentDescription("Volver").performClick()
        waitFor("Evaluar empleador")
        tap("Perfil")
        waitFor("Ana Rojas Soto")

        rule.onNodeWithContentDescription("Volver").performClick()
        waitFor("Evaluar empleador")
        tap("Cerrar sesion")
        setOnline()
        waitFor("ENTRAR AL SISTEMA")
        // Fields are taken in screen order: the first receives the address and the second the
        // password, which proves the original credentials still sign in.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(email)
        fields[1].performTextReplacement("123456")
        tap("ENTRAR AL SISTEMA")
        waitFor("Evaluar empleador")
    }

    @Test
    fun confirmedDeletionRequestClearsLocalDataAndReturnsToLogin() {
        val uid = openPanel()
        // Seeds a local nick so the test can show that deletion wipes it.
        prefs.edit().putString("solar_public_nick", "Sol Ra").commit()
        tap("Seguridad y privacidad")
        waitFor("SEGURIDAD Y PRIVACIDAD")
        tap("SOLICITAR ELIMINACION DE CUENTA")
        // Confirming files the request, signs out and returns to the login screen.
        tap("CONFIRMAR")
        waitFor("ENTRAR AL SISTEMA")

        val request = db.collection("solicitudesEliminacion").document(uid).get().result
        assertEquals("pendiente", request.getString("estado"))
        assertEquals(uid, request.getString("uid"))
        assertNull(auth.currentUser)
        assertFalse(prefs.contains("solar_public_nick"))
    }

    @Test
    fun nickRules() {
        // Punctuation is dropped, runs of spaces collapse to one and the ends are trimmed.
        assertEquals("Sol Ra", "  Sol!!  Ra  ".cleanSolarNick())
        assertTrue("Sol Ra".isValidSolarNick())
        // A double space is invalid, so validation expects an already cleaned nick; 25 characters
        // is one over the limit.
        assertFalse("Sol  Ra".isValidSolarNick())
        assertFalse("x".repeat(25).isValidSolarNick())
    }
}
