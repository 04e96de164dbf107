package com.example.solarapp.ui.screens.reportes

/**
 * Nullable contract fields may be absent, but the viaticum label and base hours are never null.
 */
data class ContractConditionsReportDto(
    val workScheduleType: String?,
    val contractType: String?,
    val monthlyContractHours: Long?,
    val agreedWorkDays: Long?,
    val agreedWaitingHours: Long?,
    val agreedDailyViaticumAmount: Long?,
    /** Etiqueta legible de la base de viático. */
    val viaticumUnitLabel: String,
    /** Horas equivalentes de la base de viático. */
    val viaticumBaseHours: Double,
    val employmentStartDate: String?
)
