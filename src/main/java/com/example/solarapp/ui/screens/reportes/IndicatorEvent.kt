/*
 * Holds one indicator event with its time, labels, duration and justification text.
 */
package com.example.solarapp.ui.screens.reportes

/**
 * Reason and detail may be omitted, and then default to empty text.
 */
data class IndicatorEvent(
    val timestamp: Long,
    val key: String,
    val title: String,
    val seconds: Long,              // Duración del evento
    val justification: String,
    val reason: String = "",
    val detail: String = ""
)
