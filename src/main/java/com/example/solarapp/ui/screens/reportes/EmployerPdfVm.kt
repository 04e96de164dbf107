package com.example.solarapp.ui.screens.reportes

/** Vista de los datos del empleador listos para imprimir. */
data class EmployerPdfVm(
    val razonSocial: String,
    val rut: String,
    val giro: String,
    val direccion: String,
    val ciudad: String,
    val telefono: String,
    val correo: String
)
