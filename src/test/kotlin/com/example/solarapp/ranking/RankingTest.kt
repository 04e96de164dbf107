/*
 * Tests the employer evaluation and best-employers screens end to end, with its own empty compose
 * rule instead of AppTest. openPanel creates and verifies a fresh user with a country code, lets
 * each test seed Firestore through seed and stores a public nick and avatar locally. It then
 * launches MainActivity onto the panel. One test fills in, saves and reloads an evaluation; the
 * other seeds ranked companies and checks filtering, sorting, search and the shared list.
 * sharedText reads the chooser the app started and unwraps its send intent.
 */
package com.example.solarapp.ranking

import com.example.solarapp.waitText
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.MainActivity
import com.example.solarapp.data.SessionPrefs
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RankingTest {
    /**
     * The rule is empty because the activity is launched by ActivityScenario inside openPanel.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val db = FirebaseFirestore.getInstance()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A verified user with a kept session, country [country], seeded by [seed]; the app opens on the panel. */
    private fun openPanel(country: String, seed: (String) -> Unit = {}): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        val email = "ranking${System.nanoTime()}@solar.test"
        val uid = auth.createUserWithEmailAndPassword(email, "123456").result.user!!.uid
        auth.currentUser!!.sendEmailVerification()
        auth.applyActionCode(auth.sentCodes.last { it.email == email }.code)
        db.collection("usuarios").document(uid)
            .set(mapOf("correo" to email, "emailVerificado" to true, "paisCodigo" to country, "paisNombre" to "Pais $country"))
        // Seeding runs after the user exists and before launch, so the screens find the data when
        // they first load.
        seed(uid)
        SessionPrefs.setKeepSessionEnabled(context, true)
        // The nick and avatar stored here reappear as autorNick and as 'Compartido por A1 Sol Ra'
        // in the shared text.
        context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE).edit()
            .putString("solar_public_nick", "Sol Ra").putString("solar_public_avatar", "A1").commit()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Evaluar empleador")
        return uid
    }

    private fun waitFor(text: String) = waitText(rule, text)

    private fun open(menuTitle: String) = rule.onNodeWithText(menuTitle).performScrollTo().performClick()

    private fun sharedText(): String {
        // The next activity started on the application is the share chooser, whose EXTRA_INTENT
        // wraps the ACTION_SEND intent that carries the text.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun savesAndReloadsTheEmployerEvaluation() {
        // The RUT is seeded with dots and a dash; the saved ids below use only its digits,
        // 761234567.
        val uid = openPanel("CL") { uid ->
            db.collection("usuarios").document(uid).collection("empleador").document("principal")
                .set(mapOf("vinculoLaboralActivo" to true, "razonSocial" to "Transportes Andes", "rutEmpresa" to "76.123.456-7", "giro" to "Varios"))
        }
        open("Evaluar empleador")
        waitFor("Transportes Andes")
        rule.onNodeWithText("76.123.456-7").assertExists()

        rule.onNodeWithText("Seleccionar actividad economica").performClick()
        rule.onNode(hasText("Transporte de pasajeros") and hasClickAction()).performScrollTo().performClick()
        // Saving with an activity chosen but no stars is refused.
        rule.onNodeWithText("GUARDAR EVALUACION").performScrollTo().performClick()
        rule.onNodeWithText("Completa todos los criterios con estrellas").assertExists()

        // Criterion i gets (i % 5) + 1 stars: 1,2,3,4,5,1,2,3,4,5,1,2 -> average 33 / 12 = 2.75.
        for (i in 0 until 12) {
            // Index i picks the i-th node described with that star count, which is criterion i's
            // button when each criterion has one button per count.
            rule.onAllNodesWithContentDescription("${i % 5 + 1} estrellas")[i].performScrollTo().performClick()
        }
        rule.onNodeWithText("GUARDAR EVALUACION").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Evaluacion guardada").assertExists()

        // The evaluation's document id is the uid joined to the RUT digits.
        val saved = db.collection("rankingEmpleadores").document("${uid}_761234567").get().result
        assertEquals(2.75, saved.getDouble("promedioEstrellas")!!, 1e-9)
        // The aggregate id joins the user's country code CL to the same digits.
        assertEquals("CL_761234567", saved.getString("empresaAggregateId"))
        assertEquals("transporte_pasajeros", saved.getString("actividadEconomicaId"))
        assertEquals("Sol Ra", saved.getString("autorNick"))

        rule.onNodeWithText("COMPARTIR PUNTUACION").performScrollTo().performClick()
        // The 2.75 average is shown with one decimal, as 2.8.
        assertTrue(sharedText().contains("Transportes Andes\nTransporte de pasajeros\nPuntuacion: 2.8/5\nCompartido por A1 Sol Ra"))

        // Going back and reopening the screen shows that the saved score and activity are loaded
        // again.
        rule.onNodeWithContentDescription("Volver").performScrollTo().performClick()
        waitFor("Evaluar empleador")
        open("Evaluar empleador")
        waitFor("Transportes Andes")
        rule.onNodeWithText("2.8/5").assertExists()
        rule.onNodeWithText("Transporte de pasajeros").assertExists()
    }

    // A tall screen keeps every ranked company composed in the list (a dialog with a text field
    // freezes with size qualifiers, robolectric#8460, so only this test sets them).
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun bestEmployersFiltersAndSorts() {
        openPanel("UY") {
            // Writes one rankingEmpresas document; country defaults to UY and publica to true.
            fun company(id: String, name: String, activity: String, score: Double, count: Long, country: String = "UY", public: Boolean = true) =
                db.collection("rankingEmpresas").document(id).set(mapOf(
                    "empresaId" to id, "empresaNombre" to name, "actividadEconomicaId" to activity, "actividadEconomicaNombre" to activity,
                    "puntajePromedio" to score, "cantidadEvaluaciones" to count, "paisCodigo" to country, "publica" to public
                ))
            company("UY_1", "Alfa Buses", "transporte_pasajeros", 4.5, 10)
            company("UY_2", "Beta Tiendas", "retail", 3.2, 5)
            company("UY_3", "Gamma Minas", "mineria", 4.0, 3)
            // Delta has 2 evaluations and is missing from the list while Gamma with 3 is listed,
            // so the listing needs at least 3.
            company("UY_4", "Delta Pocas", "retail", 5.0, 2)
            // Epsilon is excluded by publica = false and Zeta by country CL, so neither may show
            // for a UY user.
            company("UY_5", "Epsilon Oculta", "retail", 5.0, 8, public = false)
            company("CL_6", "Zeta Chile", "retail", 5.0, 8, country = "CL")
        }
        open("Evaluar empleador")
        // This user has no employer document, so the evaluation screen shows its empty state
        // before the test backs out.
        waitFor("Sin empleador registrado")
        rule.onNodeWithContentDescription("Volver").performClick()
        waitFor("Mejores empleadores")
        open("Mejores empleadores")
        waitFor("Alfa Buses")

        // Returns the names on screen ordered by their top edge, so each assertion checks both
        // which companies are shown and their order.
        fun shown() = listOf("Alfa Buses", "Beta Tiendas", "Gamma Minas", "Delta Pocas", "Epsilon Oculta", "Zeta Chile")
            .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            .sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The default order is highest score first: 4.5, 4.0, 3.2.
        assertEquals(listOf("Alfa Buses", "Gamma Minas", "Beta Tiendas"), shown())

        rule.onNodeWithText("Puntuacion mas alta").performClick()
        rule.onNode(hasText("Puntuacion mas baja") and hasClickAction()).performClick()
        // Choosing the lowest score reverses the order.
        assertEquals(listOf("Beta Tiendas", "Gamma Minas", "Alfa Buses"), shown())

        rule.onNodeWithText("Todas las actividades").performClick()
        rule.onNode(hasText("Retail") and hasClickAction()).performClick()
        // Only Beta passes the retail filter, because the other retail entries are already
        // excluded by count, visibility or country.
        assertEquals(listOf("Beta Tiendas"), shown())

        rule.onNodeWithText("Retail").performClick()
        rule.onNode(hasText("Todas las actividades") and hasClickAction()).performClick()
        // The search ignores case: 'gamma' finds Gamma Minas.
        rule.onNodeWithText("Buscar por nombre de empresa").performTextInput("gamma")
        assertEquals(listOf("Gamma Minas"), shown())

        // The top-bar share button comes right after the back button.
        rule.onAllNodes(hasClickAction())[1].performClick()
        // Each shared line holds rank, name, score with one decimal and evaluation count, and the
        // lines follow the current search.
        assertTrue(sharedText().contains("1. Gamma Minas · 4.0/5 (3)"))
    }
}
