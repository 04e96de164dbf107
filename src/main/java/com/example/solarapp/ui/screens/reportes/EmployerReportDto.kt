/*
 * Holds employer identity and contact details as nullable strings, so any field may be absent.
 */
package com.example.solarapp.ui.screens.reportes

data class EmployerReportDto(
    val legalName: String?,
    val employerRut: String?,
    val businessActivity: String?,
    val address: String?,
    val city: String?,
    val email: String?,
    val phone: String?
)
