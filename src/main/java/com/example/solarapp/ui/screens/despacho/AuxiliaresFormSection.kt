/*
 * Renders elapsed time and the current date and time, then four selectable cards for auxiliary
 * task types. Each card writes its key into selectedType, which decides which card shows as
 * selected. Equipment reception also starts or confirms a manual activity and navigates away,
 * while the other three reset activity and detail for entry on this screen.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.solarapp.ui.screens.turno.formatDuration
import com.example.solarapp.ui.screens.turno.formatTimestamp

internal class AuxiliaresFormSection(
    private val elapsedSeconds: MutableState<Long>,
    private val selectedType: MutableState<String>,
    private val context: Context,
    private val navController: NavHostController,
    private val activity: MutableState<String>,
    private val detail: MutableState<String>
) {
    /**
     * Content is a ColumnScope extension, so it must be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        DispatchSummaryLine(
            label = "Tiempo transcurrido",
            value = formatDuration(elapsedSeconds.value)
        )
        // The timestamp is read during composition, so it only refreshes when the section
        // recomposes, for example as elapsedSeconds changes.
        DispatchSummaryLine(
            label = "Fecha y hora",
            value = formatTimestamp(System.currentTimeMillis())
        )

        AuxiliaryOptionCard(
            title = "Recepcion de equipos",
            description = "Vehiculo, unidad secundaria, documentacion y evidencias",
            icon = Icons.Default.LocalShipping,
            selected = selectedType.value == "equipos"
        ) {
            // Unlike the other cards, this one leaves activity and detail untouched and moves to
            // the "equipos" route instead.
            selectedType.value = "equipos"
            startOrConfirmManualAuxiliaryActivity(context, "Recepcion de equipos")
            navController.navigate("equipos")
        }
        AuxiliaryOptionCard(
            title = "Entrega de cargo, herramientas y EPP",
            description = "Registra elementos, responsable y observaciones",
            icon = Icons.Default.Build,
            selected = selectedType.value == "entrega"
        ) {
            selectedType.value = "entrega"
            activity.value = "Entrega de cargo, herramientas y EPP"
            // Detail is cleared on every tap, so tapping an already selected card still discards
            // the typed detail.
            detail.value = ""
        }
        AuxiliaryOptionCard(
            title = "Reuniones y capacitaciones",
            description = "Registra tema, participantes y detalle",
            icon = Icons.Default.Event,
            selected = selectedType.value == "reunion"
        ) {
            selectedType.value = "reunion"
            activity.value = "Reunion o capacitacion"
            detail.value = ""
        }
        AuxiliaryOptionCard(
            title = "Otros",
            description = "Define el nombre y detalle de la tarea",
            icon = Icons.Default.Work,
            selected = selectedType.value == "otros"
        ) {
            selectedType.value = "otros"
            // Activity is blanked here, unlike the two preset cards, leaving the task name for the
            // user to define.
            activity.value = ""
            detail.value = ""
        }
    }
}
