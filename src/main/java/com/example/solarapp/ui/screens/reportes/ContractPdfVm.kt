package com.example.solarapp.ui.screens.reportes

/** Vista del bloque contractual con leyendas listas para imprimir. */
data class ContractPdfVm(
    val articuloRegimen: String,
    val distribucionJornada: String,
    val basePeriodo: String,
    val viaticoInformado: String,
    val conduccionContinua: String,
    val descansoConduccion: String,
    val descansoProporcional: String,
    val descansoMinimo24h: String
)
