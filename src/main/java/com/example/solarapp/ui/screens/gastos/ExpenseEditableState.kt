/*
 * Holds one Boolean flag for each of the seven fields that ExpenseScanResult also carries.
 */
package com.example.solarapp.ui.screens.gastos

internal data class ExpenseEditableState(
    val detalle: Boolean,
    val fecha: Boolean,
    val tipo: Boolean,
    val numero: Boolean,
    val proveedor: Boolean,
    val rut: Boolean,
    val total: Boolean,
)
