package com.example.solarapp.ui.screens.equipos

/**
 * Private to this file. Dates and anio are plain Strings, never parsed here; imagenes is stored
 * separately from imageRefs, not computed from it.
 */
private data class RecepcionEquipoResumen(
    val id: String,
    val tipoUnidad: String,
    val tipoVehiculo: String,
    val patente: String,
    val marca: String,
    val modelo: String,
    val anio: String,
    val revisionTecnicaVencimiento: String,
    val revisionTecnicaMensaje: String,
    val permisoCirculacionVencimiento: String,
    val permisoCirculacionMensaje: String,
    val seguroObligatorioVencimiento: String,
    val seguroObligatorioMensaje: String,
    val observaciones: String,
    val fechaRecepcion: String,
    val imagenes: Int,
    val imageRefs: List<String>
)
