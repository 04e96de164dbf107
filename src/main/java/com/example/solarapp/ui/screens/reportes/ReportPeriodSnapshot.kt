/*
 * Holds one period's report sections as one immutable value; employer, worker and contract may be
 * null, while every other section is required.
 */
package com.example.solarapp.ui.screens.reportes

data class ReportPeriodSnapshot(
    val reportMeta: ReportMetaDto,
    val employer: EmployerReportDto?,
    val worker: WorkerReportDto?,
    val contract: ContractConditionsReportDto?,
    val operationalTotals: OperationalTotalsDto,
    val financialTotals: FinancialTotalsDto,
    val comparisons: ReportComparisonsDto,
    val evidence: EvidenceReportDto,
    val detail: ReportDetailDto
)
