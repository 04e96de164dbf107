/*
 * Private data class whose fields are all strings except the integer imagenes, so it is usable
 * only in this file.
 */
package com.example.solarapp.ui.screens.empleador

private data class HistorialEmpleadorUi(
    val id: String,
    val razonSocial: String,
    val rutEmpresa: String,
    val giro: String,
    val ciudad: String,
    val fechaContrato: String,
    val fechaInicioRelacion: String,
    val fechaTerminoRelacion: String,
    val imagenes: Int
)
