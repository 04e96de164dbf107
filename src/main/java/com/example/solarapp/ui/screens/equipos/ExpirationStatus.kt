package com.example.solarapp.ui.screens.equipos

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code here can construct it; days may be null.
 */
private data class ExpirationStatus(
    val message: String,
    val color: Color,
    val days: Int?,
    val state: String
)
