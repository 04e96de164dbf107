/*
 * Wraps the list of comparison rows that make up one view model.
 */
package com.example.solarapp.ui.screens.reportes

data class ComparisonPdfVm(
    val rows: List<ComparisonRowPdfVm>
)
