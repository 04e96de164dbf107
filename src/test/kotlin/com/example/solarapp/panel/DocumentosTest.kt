/*
 * Walks one contract through its whole life on the documents screen. The steps are: an empty list,
 * a refused save, adding the contract, opening its detail, cancelling and then confirming
 * deletion. It ends by checking that the user's documentos subcollection in Firestore is empty. It
 * uses openPanelAsNewUser and the rule, scenario and click members from AppTest.
 */
package com.example.solarapp.panel

import com.example.solarapp.AppTest
import com.example.solarapp.openPanelAsNewUser
import com.example.solarapp.waitText
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DocumentosTest : AppTest() {

    @Test
    fun contractIsAddedOpenedAndDeleted() {
        val (uid, opened) = openPanelAsNewUser(rule, "documentos")
        scenario = opened
        click("Documentos")
        waitText(rule, "Aun no tienes documentos registrados.")

        click("AGREGAR CONTRATO")
        // Saving with only the contract type chosen is refused, because the detail is still empty.
        click("GUARDAR DOCUMENTO")
        waitText(rule, "Completa el tipo y el detalle del documento.")
        rule.onNodeWithText("Detalle").performTextInput("Contrato indefinido conductor")
        rule.onNodeWithText("Emisor").performTextInput("Transportes Andes")
        rule.onNodeWithText("Fecha de referencia (DD/MM/AAAA)").performTextInput("01/03/2025")
        click("GUARDAR DOCUMENTO")
        waitText(rule, "Contrato indefinido conductor")
        // A list row combines the reference date and the type, as date - type.
        rule.onNodeWithText("01/03/2025 - Contrato").assertExists()

        click("Contrato indefinido conductor")
        waitText(rule, "CONTRATO")
        waitText(rule, "Transportes Andes")
        rule.onNodeWithText("01/03/2025").assertExists()

        click("ELIMINAR DOCUMENTO")
        // Cancelling first shows that dismissing the dialog deletes nothing; the second attempt
        // confirms.
        rule.onNodeWithText("CANCELAR").performClick()
        click("ELIMINAR DOCUMENTO")
        rule.onNodeWithText("ELIMINAR").performClick()
        // Drains queued main-looper work so the deletion and the list refresh run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        waitText(rule, "Aun no tienes documentos registrados.")
        // Also waits until no node carries the deleted title, beyond the empty-list message
        // showing.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Contrato indefinido conductor").fetchSemanticsNodes().isEmpty() }
        val left = FirebaseFirestore.getInstance().collection("usuarios").document(uid).collection("documentos").get().result
        assertEquals(0, left.size())
    }
}
