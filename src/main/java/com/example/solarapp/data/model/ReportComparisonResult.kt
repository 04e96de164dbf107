/*
 * Holds one period's expected, observed and difference figures for work days, labor, waiting, rest
 * and driving rest as an immutable data class, alongside a financial summary, status and warnings.
 */
package com.example.solarapp.data.model

/**
 * Expected and difference values are nullable while observed ones are not, except driving rest,
 * whose observed value may also be null.
 */
data class ReportComparisonResult(
    val periodStart: Long,
    val periodEnd: Long,
    val contractualConditionsId: String?,
    val laborArticleText: String?,
    val jobRoleText: String?,

    val expectedWorkDays: Int?,
    val observedWorkDays: Int,
    val workDaysDifference: Int?,

    val expectedLaborHours: Double?,
    val observedLaborHours: Double,
    val laborHoursDifference: Double?,

    val expectedWaitingHours: Double?,
    val observedWaitingHours: Double,
    val waitingHoursDifference: Double?,

    val expectedRestHours: Double?,
    val observedRestHours: Double,
    val restHoursDifference: Double?,

    val expectedDrivingRestHours: Double?,
    val observedDrivingRestHours: Double?,
    val drivingRestDifference: Double?,

    val financialSummary: FinancialReportSummary,
    val calculationStatus: ReportCalculationStatus,
    val warnings: List<String>
)
