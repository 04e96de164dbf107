package com.example.solarapp.ui.screens.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary

// Criterion rating row: a numbered label above a row of five tappable stars and a text score.
@Composable
private fun CriterionRatingRow(
    number: Int,
    label: String,
    score: Int,
    onScoreChange: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF10150E))
            .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
            .padding(10.dp)
    ) {
        Text("$number. $label", color = TextPrimary, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping star N sends N (1 to 5) and never 0, so a score cannot be cleared from this
            // row. Stars up to the score are filled: a score of 3 fills stars 1 to 3.
            for (value in 1..5) {
                Icon(
                    imageVector = if (value <= score) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "$value estrellas",
                    tint = if (value <= score) AccentOrange else TextSecondary,
                    modifier = Modifier
                        .size(31.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onScoreChange(value) }
                        .padding(2.dp)
                )
            }
            // Pushes the score text to the right end of the row.
            Spacer(Modifier.weight(1f))
            // A zero or negative score reads "0/5". A score above 5 prints as is, such as "7/5",
            // while all five stars stay filled.
            Text(
                text = if (score > 0) "$score/5" else "0/5",
                color = if (score > 0) AccentOrange else TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
