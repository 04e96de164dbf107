/*
 * Immutable form values; every text field and the fotos list start empty.
 */
package com.example.solarapp.ui.screens.panel

data class ManualIndicatorFields(
    val motivo: String = "",
    val detalles: String = "",
    val litros: String = "",
    val kilometraje: String = "",
    val fotos: List<String> = emptyList()
)
