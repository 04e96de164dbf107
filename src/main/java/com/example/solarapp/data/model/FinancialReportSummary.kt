/*
 * Holds one financial report's amounts as Long values with their currency code; only the agreed
 * daily allowance may be null.
 */
package com.example.solarapp.data.model

data class FinancialReportSummary(
    val assignmentAmount: Long,
    val expensesAmount: Long,
    val agreedDailyAllowanceAmount: Long?,
    val generatedAllowanceAmount: Long,
    val allowanceReceivedAmount: Long,
    val operationalBalance: Long,
    val financialDifference: Long,
    val currencyCode: String
)
