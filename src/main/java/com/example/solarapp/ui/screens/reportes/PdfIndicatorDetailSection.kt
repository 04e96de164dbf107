package com.example.solarapp.ui.screens.reportes

/**
 * Contiene los registros formateados para una sección de indicador específica.
 * @param title El título del indicador al que pertenecen estos registros.
 * @param records Una lista de cadenas, donde cada una es un registro formateado.
 */
data class PdfIndicatorDetailSection(
    val title: String,
    val records: List<String>
)
