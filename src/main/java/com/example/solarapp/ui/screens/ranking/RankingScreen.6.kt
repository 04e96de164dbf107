package com.example.solarapp.ui.screens.ranking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary

@Composable
private fun RankingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String
) {
    // The focused and unfocused container colours are the same, so the background does not shift
    // when the field gains focus.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedLabelColor = AccentOrange,
        unfocusedLabelColor = TextSecondary,
        focusedBorderColor = AccentOrange,
        unfocusedBorderColor = BackgroundBorder,
        cursorColor = AccentOrange,
        focusedContainerColor = Color(0xFF10150E),
        unfocusedContainerColor = Color(0xFF10150E)
    )

    // The field is at least 3 lines tall and grows to 5, then scrolls.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        maxLines = 5,
        minLines = 3,
        shape = RoundedCornerShape(8.dp),
        colors = colors
    )
}

@Composable
private fun ResultLine(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the full width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = value,
            color = AccentOrange,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Each call builds a new list of 12 criteria; ids are short keys kept apart from the display
 * labels, so labels can change without changing ids.
 */
private fun employerEvaluationCriteria(): List<EvaluationCriterion> {
    return listOf(
        EvaluationCriterion(
            id = "remuneraciones",
            label = "Cumplimiento de pago de remuneraciones."
        ),
        EvaluationCriterion(
            id = "viaticos",
            label = "Cumplimiento de pago de viaticos."
        ),
        EvaluationCriterion(
            id = "jornadas",
            label = "Respeto de jornadas laborales."
        ),
        EvaluationCriterion(
            id = "descanso",
            label = "Respeto de tiempos de descanso."
        ),
        EvaluationCriterion(
            id = "espera",
            label = "Respeto de tiempos de espera."
        ),
        EvaluationCriterion(
            id = "organizacion",
            label = "Organizacion operacional."
        ),
        EvaluationCriterion(
            id = "equipos",
            label = "Estado de equipos y vehiculos."
        ),
        EvaluationCriterion(
            id = "herramientas_epp",
            label = "Entrega de herramientas y EPP."
        ),
        EvaluationCriterion(
            id = "trato",
            label = "Trato recibido."
        ),
        EvaluationCriterion(
            id = "comunicacion",
            label = "Comunicacion con la empresa."
        ),
        EvaluationCriterion(
            id = "condiciones",
            label = "Condiciones generales de trabajo."
        ),
        EvaluationCriterion(
            id = "recomendacion",
            label = "Recomendacion laboral."
        )
    )
}

/**
 * Une uid y el RUT limpio con "_", omitiendo las partes vacías.
 */
private fun buildEvaluationDocumentId(uid: String, employerRut: String): String {
    // Blank parts are dropped so the id never starts or ends with "_": ("abc", "12.345.678-k")
    // gives "abc_12345678K", ("abc", "") gives "abc", and two blank inputs give an empty string.
    return listOf(
        uid,
        employerRut.cleanEvaluationId()
    )
        .filter { it.isNotBlank() }
        .joinToString(separator = "_")
}

/**
 * Uppercasing runs first so that lowercase letters survive the [^A-Z0-9] filter; everything else
 * except ASCII letters and digits is dropped, e.g. "12.345.678-k" becomes "12345678K".
 */
private fun String.cleanEvaluationId(): String {
    return uppercase()
        .replace(".", "")
        .replace("-", "")
        .replace("[^A-Z0-9]".toRegex(), "")
}
