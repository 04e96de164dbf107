/*
 * Pairs a distribution type with optional working-time and driving-rest limits; every numeric
 * field is nullable, so any of them may be absent.
 */
package com.example.solarapp.data.model

data class JourneyDistributionConfig(
    val distributionType: JourneyDistributionType,
    val monthlyHours: Double?,
    val workDaysInPeriod: Int?,
    val restDaysOutsideTurn: Int?,
    val totalWorkHours: Double?,
    val maxWaitingHours: Double?,
    val maxContinuousDrivingHours: Double?,
    val restAfterContinuousDrivingHours: Double?,
    val continuousRestWithin24hHours: Double?,
    val proportionalRestMinutesPerDrivenHour: Double?
)
