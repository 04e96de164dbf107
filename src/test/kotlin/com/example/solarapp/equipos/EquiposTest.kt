/*
 * Drives the equipment reception screen through the UI. It checks how each expiry date is labeled
 * relative to today, and that a saved reception is both listed and stored under the user in
 * Firestore. openReception signs in a fresh user, keeps the launched scenario in the inherited
 * field and walks the menu to the screen; both tests call it first. Dates come from inDays, so the
 * expected labels stay relative to the day the test runs.
 */
package com.example.solarapp.equipos

import com.example.solarapp.AppTest
import com.example.solarapp.openPanelAsNewUser
import com.example.solarapp.waitText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class EquiposTest : AppTest() {

    /**
     * Scrolls the labeled field into view before typing, so fields further down the form can
     * receive input.
     */
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(value)

    /**
     * Formats today plus the given days as dd/MM/yyyy, matching the DD/MM/AAAA fields; a negative
     * value gives a past date, so -3 is three days ago.
     */
    private fun inDays(days: Long) = LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private fun openReception(name: String): String {
        val (uid, opened) = openPanelAsNewUser(rule, name)
        // Stored in the scenario field inherited from AppTest.
        scenario = opened
        click("Actividades auxiliares")
        click("Recepcion de equipos")
        waitText(rule, "RECEPCION DE EQUIPOS")
        return uid
    }

    @Test
    fun eachExpiryDateIsExpiredNearOrValid() {
        // The values -3, 30 and 31 hit the three labels: a past date reads as expired, 30 days as
        // about to expire and 31 days as valid.
        openReception("vencimientos")
        type("Revision tecnica (DD/MM/AAAA)", inDays(-3))
        type("Permiso de circulacion (DD/MM/AAAA)", inDays(30))
        type("Seguro obligatorio (DD/MM/AAAA)", inDays(31))
        waitText(rule, "Vencido hace 3 dias")
        waitText(rule, "Por vencer en 30 dias")
        waitText(rule, "Vigente, vence en 31 dias")
        // Appending a letter to the 31-day date makes it unparseable, so its label turns into the
        // invalid-date message.
        rule.onNodeWithText(inDays(31)).performTextInput("x")
        waitText(rule, "Fecha invalida")
    }

    @Test
    fun receptionIsSavedUnderTheUserAndListed() {
        val uid = openReception("recepcion")
        // Saving an empty form is refused with the plate prompt.
        click("GUARDAR RECEPCION")
        waitText(rule, "Ingresa la patente de la unidad.")
        type("Tipo de unidad", "Tracto")
        // The plate is typed in lowercase, yet the list and the stored document both show ABCD12.
        type("Patente", "abcd12")
        type("Marca", "Volvo")
        type("Revision tecnica (DD/MM/AAAA)", inDays(-1))
        waitText(rule, "Vencido hace 1 dias")
        click("GUARDAR RECEPCION")
        waitText(rule, "ABCD12 - Volvo")
        waitText(rule, "Revision tecnica: ${inDays(-1)} Vencido hace 1 dias")
        // Reads the reception back from usuarios/{uid}/recepcionesEquipos; single() also fails if
        // the save wrote more than one document.
        val saved = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("recepcionesEquipos").get().result
        assertEquals("ABCD12", saved.documents.single().getString("patente"))
    }
}
