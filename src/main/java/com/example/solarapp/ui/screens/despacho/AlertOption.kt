/*
 * Visible only in this file; urgent is false whenever a caller leaves it out.
 */
package com.example.solarapp.ui.screens.despacho

private data class AlertOption(
    val label: String,
    val iconType: String,
    val urgent: Boolean = false
)
