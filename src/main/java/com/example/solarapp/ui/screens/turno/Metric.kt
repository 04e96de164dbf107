/*
 * Groups a titled seconds count with an icon, color and active flag, module-internal.
 */
package com.example.solarapp.ui.screens.turno

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Metric(
    val title: String,
    val seconds: Long,
    val icon: ImageVector,
    val color: Color,
    val active: Boolean
)
