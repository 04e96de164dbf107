/*
 * Pairs the display strings for one balance line with its raw values, unit and minimum flag.
 */
package com.example.solarapp.ui.screens.reportes

data class BalanceRowPdfVm(
    val label: String,
    val base: String,
    val observed: String,
    val difference: String,
    val status: String,
    val baseValue: Long? = null,
    val observedValue: Long = 0,
    val unit: ComparisonUnit = ComparisonUnit.SECONDS,
    val minimumRequired: Boolean = false
)
