/*
 * Holds raw financial totals as Long numbers, unlike the preformatted string fields of
 * FinancialPdfVm.
 */
package com.example.solarapp.ui.screens.reportes

data class FinancialTotalsDto(
    val totalAssignments: Long,
    val totalOperationalExpenses: Long,
    val viaticumBalance: Long,
    val totalExpensesPlusViaticum: Long,
    val realBalance: Long
)
