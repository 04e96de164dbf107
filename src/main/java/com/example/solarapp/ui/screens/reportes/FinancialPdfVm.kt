/*
 * Holds financial figures already formatted as strings for a PDF, plus a result label and amount,
 * and a FinancialResultType that classifies the outcome as a typed value rather than text.
 */
package com.example.solarapp.ui.screens.reportes

data class FinancialPdfVm(
    val asignaciones: String,
    val gastosOperativos: String,
    val viaticoPactado: String,
    val viaticoGenerado: String,
    val viaticoRecibido: String,
    val gastosMasViatico: String,
    val saldoReal: String,
    val diferenciaFinanciera: String,
    val resultadoLabel: String,
    val resultadoMonto: String,
    val resultadoTipo: FinancialResultType
)
