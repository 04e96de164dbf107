/*
 * Wraps the list of balance rows that make up one view model.
 */
package com.example.solarapp.ui.screens.reportes

data class BalancePdfVm(
    val rows: List<BalanceRowPdfVm>
)
