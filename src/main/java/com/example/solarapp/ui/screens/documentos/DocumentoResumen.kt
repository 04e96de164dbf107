/*
 * Compact document list entry holding an image count and a pending flag instead of the image list
 * that DocumentoDetalle carries.
 */
package com.example.solarapp.ui.screens.documentos

data class DocumentoResumen(
    val id: String,
    val tipo: String,
    val detalle: String,
    val fechaReferencia: String,
    val contexto: String,
    val imagenes: Int,
    val pendientes: Boolean
)
