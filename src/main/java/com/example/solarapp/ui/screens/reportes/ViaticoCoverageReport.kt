/*
 * Carries a viático coverage result as Long amounts plus String labels; the labels are constructor
 * values, not computed from the amounts, so whoever builds it must keep both consistent.
 */
package com.example.solarapp.ui.screens.reportes

data class ViaticoCoverageReport(
    val assignments: Long,
    val operationalExpenses: Long,
    val availableForViaticum: Long,
    val accruedViaticum: Long,
    val coveredViaticum: Long,
    val difference: Long,
    val dailyViaticumLabel: String,
    val computableHoursLabel: String,
    val assignmentsLabel: String,
    val operationalExpensesLabel: String,
    val availableForViaticumLabel: String,
    val accruedLabel: String,
    val coveredLabel: String,
    val differenceLabel: String,
    val statusLabel: String,
    val details: List<String>
)
