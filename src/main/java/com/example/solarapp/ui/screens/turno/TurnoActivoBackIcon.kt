/*
 * Stores a file-private composable lambda that draws an orange back arrow.
 */
package com.example.solarapp.ui.screens.turno

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.solarapp.ui.theme.AccentOrange

private val turnoActivoBackIcon = @Composable {
    // AutoMirrored flips the arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = AccentOrange)
}
