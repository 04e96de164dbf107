/*
 * Holds one comparison row as five strings, each already formatted for printing.
 */
package com.example.solarapp.ui.screens.reportes

data class ComparisonRowPdfVm(
    val concepto: String,
    val base: String,
    val registrado: String,
    val diferencia: String,
    val estado: String
)
