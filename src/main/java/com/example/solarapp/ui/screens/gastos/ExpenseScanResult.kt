/*
 * Carries seven expense fields as plain strings, date and total included, with no parsing done
 * here.
 */
package com.example.solarapp.ui.screens.gastos

internal data class ExpenseScanResult(
    val detalle: String,
    val fechaDocumento: String,
    val tipoDocumento: String,
    val numeroDocumento: String,
    val proveedor: String,
    val rutProveedor: String,
    val total: String,
)
