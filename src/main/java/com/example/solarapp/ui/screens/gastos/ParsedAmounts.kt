/*
 * Groups the neto, iva and total amounts as three strings; being private, it is usable only within
 * this file.
 */
package com.example.solarapp.ui.screens.gastos

private data class ParsedAmounts(
    val neto: String,
    val iva: String,
    val total: String
)
