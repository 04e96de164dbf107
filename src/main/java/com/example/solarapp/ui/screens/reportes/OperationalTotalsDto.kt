package com.example.solarapp.ui.screens.reportes

/** DTO con tiempos totales (en segundos) por categoría y conteos de días */
data class OperationalTotalsDto(
    val laborTimeSeconds: Long,
    val drivingSeconds: Long,
    val auxiliarySeconds: Long,
    val waitingSeconds: Long,
    val restSeconds: Long,
    val detentionSeconds: Long,
    val fuelSeconds: Long,
    val congestionSeconds: Long,
    val activeTurnDays: Int,
    val restDays: Int
)
