/*
 * Holds one expense record: the same text fields as ExpenseScanResult, plus the Double amounts
 * montoNeto, iva and total, and imagen and documento strings. documento and creadoEn have
 * defaults, so callers may omit them.
 */
package com.example.solarapp.ui.screens.gastos

import com.google.firebase.Timestamp

internal data class GastoOperativo(
    val id: String,
    val detalle: String,
    val fechaDocumento: String,
    val tipoDocumento: String,
    val numeroDocumento: String,
    val proveedor: String,
    val rutProveedor: String,
    val montoNeto: Double,
    val iva: Double,
    val total: Double,
    val imagen: String,
    val documento: String = "",
    val creadoEn: Timestamp? = null,
)
