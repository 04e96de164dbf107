/*
 * Lists the three outcome kinds that FinancialPdfVm.resultadoTipo can take.
 */
package com.example.solarapp.ui.screens.reportes

enum class FinancialResultType {
    EMPRESA_ADEUDA,
    CUADRADO,
    SALDO_DISPONIBLE
}
