/*
 * Immutable menu entry with text, icon and route; both boolean flags default to false.
 */
package com.example.solarapp.ui.screens.panel

import androidx.compose.ui.graphics.vector.ImageVector

data class PanelMenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val route: String,
    val closesSession: Boolean = false,
    val highlighted: Boolean = false
)
