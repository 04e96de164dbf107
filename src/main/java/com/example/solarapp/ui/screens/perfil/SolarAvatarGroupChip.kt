/*
 * Draws one pill-shaped chip for a SolarAvatarGroup inside a lazy list. The chip reads a selection
 * index that all chips of the row share, and it writes that index when tapped. The chip whose
 * index matches the shared value gets the accent fill and border with button-coloured text. Every
 * other chip gets a dark fill, the plain border and primary text.
 */
package com.example.solarapp.ui.screens.perfil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.data.social.SolarAvatarGroup
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.TextOnButton
import com.example.solarapp.ui.theme.TextPrimary

@Composable
fun LazyItemScope.SolarAvatarGroupChip(index: Int, selectedGroupIndex: MutableState<Int>, group: SolarAvatarGroup) {
    // Only one chip can be selected, because each one compares its own index with the same shared
    // value.
    val selected = index == selectedGroupIndex.value
    // The clip comes before background and clickable, so the fill and the ripple follow the
    // rounded shape. Padding comes last, so the tappable area includes it.
    Box(
        modifier = androidx.compose.ui.Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) AccentOrange else Color(0xFF10150E))
            .border(
                1.dp,
                if (selected) AccentOrange else BackgroundBorder,
                RoundedCornerShape(50)
            )
            .clickable {
                // Writing the shared index recomposes every chip that reads it, so the highlight
                // moves here.
                selectedGroupIndex.value = index
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.material3.Text(
            text = group.title,
            color = if (selected) TextOnButton else TextPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }
}
