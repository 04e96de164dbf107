/*
 * Full view of one document: text fields, a string-to-string context map, image references,
 * whether images are still pending, and how many failed.
 */
package com.example.solarapp.ui.screens.documentos

data class DocumentoDetalle(
    val id: String,
    val tipo: String,
    val detalle: String,
    val emisor: String,
    val fechaReferencia: String,
    val datosContexto: Map<String, String>,
    val imagenes: List<String>,
    val imagenesPendientes: Boolean,
    val imagenesFallidas: Int
)
