/*
 * Describes one base-versus-registered comparison; either value may be null, and each side carries
 * its own unit.
 */
package com.example.solarapp.ui.screens.reportes

data class ComparisonItemDto(
    val title: String,
    val baseLabel: String,
    val baseValue: Long?,
    val baseUnit: ComparisonUnit,
    val registeredLabel: String,
    val registeredValue: Long?,
    val registeredUnit: ComparisonUnit,
    val differenceValue: Long?,
    val status: ComparisonStatus,
    val note: String?
)
