package com.example.solarapp.ui.screens.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary

@Composable
private fun RankingCard(content: @Composable () -> Unit) {
    // Clipping before the background keeps the fill inside the rounded corners. The border repeats
    // the 8.dp shape so the outline matches, and padding comes last so content sits inside the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BackgroundSurface)
            .border(
                1.dp,
                BackgroundBorder,
                RoundedCornerShape(8.dp)
            )
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
private fun NoEmployerEvaluationState() {
    RankingCard {
        Text(
            text = "Sin empleador registrado",
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "Esta cuenta personal todavía no tiene una empresa asociada. El ranking y los comentarios corporativos se calcularán cuando se registre un empleador.",
            color = TextSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun RegisteredEmployerLabel(
    employerName: String,
    employerRut: String
) {
    // This uses RankingCard's shape and border but sets its own fixed fill, 12.dp padding and 4.dp
    // spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(
                1.dp,
                BackgroundBorder,
                RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank name shows the same "Sin empleador registrado" heading as
        // NoEmployerEvaluationState, so both cases read alike.
        Text(
            text = employerName.ifBlank { "Sin empleador registrado" },
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
        // A blank RUT leaves out the second row entirely. Because spacedBy only adds space between
        // children, no stray 4.dp gap is left behind.
        if (employerRut.isNotBlank()) {
            Text(
                text = employerRut,
                color = TextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
