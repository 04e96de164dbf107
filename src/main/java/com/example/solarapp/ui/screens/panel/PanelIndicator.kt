/*
 * Immutable panel tile data: text, icon, color, a route string, and an active flag that defaults
 * to false.
 */
package com.example.solarapp.ui.screens.panel

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class PanelIndicator(
    val key: String,
    val title: String,
    val value: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: Color,
    val route: String,
    val active: Boolean = false
)
