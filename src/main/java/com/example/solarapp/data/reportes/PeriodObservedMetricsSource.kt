/*
 * Builds observed work metrics for a user and period behind one interface. One source returns all
 * zeros; the other reads the stored shift from SharedPreferences. In the preferences source, the
 * period only sets the work-day count. Every hour and amount is whatever is stored, whichever
 * period is asked for.
 */
package com.example.solarapp.data.reportes

import android.content.SharedPreferences
import com.example.solarapp.data.model.PeriodObservedMetrics
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

interface PeriodObservedMetricsSource {
    fun buildObservedMetrics(
        userId: String,
        employerId: String?,
        periodStart: Long,
        periodEnd: Long
    ): PeriodObservedMetrics
}

/** Source with no records: every time and amount is zero. */
class EmptyPeriodObservedMetricsSource : PeriodObservedMetricsSource {
    override fun buildObservedMetrics(userId: String, employerId: String?, periodStart: Long, periodEnd: Long) =
        PeriodObservedMetrics(userId, employerId, periodStart, periodEnd, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0L, 0L, 0L, System.currentTimeMillis())
}

/**
 * Reads the shift recorded in the "solar_turno" preferences: the indicator times and the dispatch
 * allowance. Labor is driving plus auxiliary time; every calendar day the period spans counts as a
 * work day once labor was recorded.
 */
class SolarTurnoObservedMetricsSource(private val prefs: SharedPreferences) : PeriodObservedMetricsSource {
    override fun buildObservedMetrics(userId: String, employerId: String?, periodStart: Long, periodEnd: Long): PeriodObservedMetrics {
        // Stored values are seconds and a missing key reads as 0, so 5400 stored gives 1.5 hours.
        fun hours(key: String) = prefs.getLong(key, 0L) / 3600.0
        val driving = hours("indicator_seconds_conduccion")
        val auxiliary = hours("auxiliares_seconds")
        val zone = ZoneId.systemDefault()
        // This is an inclusive count of calendar days in the device time zone. Start and end on
        // the same day gives 1; the 1st through the 3rd gives 3.
        val spannedDays = ChronoUnit.DAYS.between(
            Instant.ofEpochMilli(periodStart).atZone(zone).toLocalDate(),
            Instant.ofEpochMilli(periodEnd).atZone(zone).toLocalDate()
        ).toInt() + 1
        return PeriodObservedMetrics(
            userId = userId,
            employerId = employerId,
            periodStart = periodStart,
            periodEnd = periodEnd,
            effectiveWorkDays = if (driving + auxiliary > 0.0) spannedDays.coerceAtLeast(1) else 0,
            laborHours = driving + auxiliary,
            drivingHours = driving,
            waitingHours = hours("indicator_seconds_espera"),
            auxiliaryHours = auxiliary,
            restObservedHours = hours("indicator_seconds_descanso"),
            detentionHours = hours("indicator_seconds_congestion"),
            fuelTaskHours = hours("indicator_seconds_combustible"),
            unclassifiedHours = 0.0,
            assignmentAmount = prefs.getString("assigned_amount", "0").orEmpty().filter(Char::isDigit).toLongOrNull() ?: 0L,
            expensesAmount = 0L,
            allowanceReceivedAmount = 0L,
            generatedAt = System.currentTimeMillis()
        )
    }
}
