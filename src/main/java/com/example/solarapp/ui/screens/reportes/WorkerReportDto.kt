package com.example.solarapp.ui.screens.reportes

/**
 * Modelo flexible de un trabajador para reportes; todos los campos son opcionales.
 */
data class WorkerReportDto(
    val fullName: String?,
    val solarWorkerId: String?,
    val email: String?,
    val phone: String?,
    val jobTitle: String?,
    val laborSeniorityText: String?
)
