/*
 * Holds optional work-rule limits and three calculation switches, and derives the daily reference
 * hours, preferring a figure computed from the monthly totals.
 */
package com.example.solarapp.data.model

data class WorkRulesConfig(
    val monthlyWorkHours: Double?,
    val minimumWorkDaysInPeriod: Int?,
    val dailyReferenceHours: Double?,
    val maxContinuousDrivingHours: Double?,
    val restAfterContinuousDrivingHours: Double?,
    val proportionalRestMinutesPerDrivenHour: Double?,
    val continuousRestWithin24hHours: Double?,
    val maxWaitingHoursInPeriod: Double?,
    val restCalculationEnabled: Boolean,
    val waitingCalculationEnabled: Boolean,
    val drivingCalculationEnabled: Boolean
) {
    /**
     * Returns monthlyWorkHours / minimumWorkDaysInPeriod when both are set and days > 0, e.g.
     * 160.0 / 20 = 8.0; otherwise falls back to dailyReferenceHours, which may be null.
     */
    fun resolvedDailyReferenceHours(): Double? {
        val monthlyHours = monthlyWorkHours
        val minimumWorkDays = minimumWorkDaysInPeriod
        return when {
            monthlyHours != null && minimumWorkDays != null && minimumWorkDays > 0 ->
                monthlyHours / minimumWorkDays
            else -> dailyReferenceHours
        }
    }
}
