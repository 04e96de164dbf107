/*
 * Six worker fields as non-null Strings, unlike WorkerReportDto's nullable ones.
 */
package com.example.solarapp.ui.screens.reportes

data class WorkerPdfVm(
    val nombre: String,
    val idSolar: String,
    val correo: String,
    val telefono: String,
    val cargo: String,
    val antiguedad: String
)
