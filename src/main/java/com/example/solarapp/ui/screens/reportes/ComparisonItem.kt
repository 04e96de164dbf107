/*
 * Holds one planned-versus-executed comparison as display labels alongside raw Double values.
 */
package com.example.solarapp.ui.screens.reportes

data class ComparisonItem(
    val label: String,
    val plannedLabel: String,
    val executedLabel: String,
    val differenceLabel: String,
    val status: String,
    val plannedValue: Double,
    val executedValue: Double
)
