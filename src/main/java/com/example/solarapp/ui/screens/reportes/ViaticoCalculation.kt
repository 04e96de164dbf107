/*
 * Pairs a viático total, held as a Long, with text lines describing it.
 */
package com.example.solarapp.ui.screens.reportes

data class ViaticoCalculation(
    val total: Long,
    val details: List<String>
)
