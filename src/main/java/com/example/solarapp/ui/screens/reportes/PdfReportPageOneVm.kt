/*
 * Holds the texts and grouped sections that fill the first page of a PDF report. Title, period,
 * generation time and report id are plain strings.
 */
package com.example.solarapp.ui.screens.reportes

/**
 * periodStatusNote is nullable, so a page may carry no status note.
 */
data class PdfReportPageOneVm(
    val title: String,
    val periodText: String,
    val generatedAtText: String,
    val reportIdText: String,
    val employer: EmployerPdfVm,
    val worker: WorkerPdfVm,
    val contract: ContractPdfVm,
    val operational: OperationalPdfVm,
    val financial: FinancialPdfVm,
    val comparison: ComparisonPdfVm,
    val balance: BalancePdfVm,
    val warnings: List<String>,
    val periodStatusNote: String?
)
