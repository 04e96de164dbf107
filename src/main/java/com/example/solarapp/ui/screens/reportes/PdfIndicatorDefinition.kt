package com.example.solarapp.ui.screens.reportes

/**
 * Define un indicador para el detalle del reporte PDF.
 * @param title El título del indicador.
 * @param key La clave del indicador.
 */
data class PdfIndicatorDefinition(
    val title: String,
    val key: String
)
