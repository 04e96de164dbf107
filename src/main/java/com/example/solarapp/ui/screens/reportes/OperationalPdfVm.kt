package com.example.solarapp.ui.screens.reportes

/** ViewModel para render del PDF */
data class OperationalPdfVm(
    val horasLaborales: String,
    val conduccion: String,
    val auxiliares: String,
    val espera: String,
    val descanso: String,
    val detenciones: String,
    val combustible: String,
    val diasTurno: String,
    val diasDescanso: String
)
