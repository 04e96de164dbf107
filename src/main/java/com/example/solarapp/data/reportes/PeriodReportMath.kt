/*
 * Pure date and hour arithmetic for period reports. monthlyPeriodFactor turns a date range into a
 * fractional number of months, and prorateContractBase scales monthly contract figures by it.
 * resolveRegisteredDailyHours divides monthly hours by monthly days.
 * calculateExpectedRestFromRegisteredRules derives expected rest from work days, driving time and
 * rule values. A null result means "not available", never zero.
 */
package com.example.solarapp.data.reportes

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

fun prorateContractBase(
    monthlyLaborHours: Double?,
    monthlyWorkDays: Double?,
    monthlyWaitingHours: Double?,
    fromDate: LocalDate?,
    toDate: LocalDate?
): ProratedContractBase {
    // When the factor is null (a date missing or the range reversed), each value passes through as
    // the full monthly figure.
    val factor = monthlyPeriodFactor(fromDate, toDate)
    return ProratedContractBase(
        laborHours = monthlyLaborHours?.let { value -> if (factor != null) value * factor else value },
        workDays = monthlyWorkDays?.let { value -> if (factor != null) value * factor else value },
        waitingHours = monthlyWaitingHours?.let { value -> if (factor != null) value * factor else value }
    )
}

// Sums, per calendar month touched by the range, the fraction of that month's days that fall inside it.
fun monthlyPeriodFactor(fromDate: LocalDate?, toDate: LocalDate?): Double? {
    if (fromDate == null || toDate == null || toDate.isBefore(fromDate)) return null

    var cursor: LocalDate = fromDate
    var accumulatedFactor = 0.0

    // Each pass covers one calendar month. For example, Jan 20 to Feb 14 in a non-leap year gives
    // 12/31 + 14/28 ≈ 0.887, and one whole month gives exactly 1.0.
    while (!cursor.isAfter(toDate)) {
        val monthBase = YearMonth.from(cursor)
        val monthEnd = monthBase.atEndOfMonth()
        val segmentEnd = if (toDate.isAfter(monthEnd)) monthEnd else toDate
        val selectedDays = ChronoUnit.DAYS.between(cursor, segmentEnd) + 1
        accumulatedFactor += selectedDays.toDouble() / monthBase.lengthOfMonth().toDouble()
        // The cursor moves to the first day of the next month, so the loop always ends after the
        // month holding toDate.
        cursor = segmentEnd.plusDays(1)
    }

    return accumulatedFactor
}

fun resolveRegisteredDailyHours(
    monthlyHours: Double?,
    monthlyWorkDays: Double?
): Double? {
    // Zero or negative inputs count as unknown, which also rules out division by zero.
    if (monthlyHours == null || monthlyHours <= 0.0) return null
    if (monthlyWorkDays == null || monthlyWorkDays <= 0.0) return null
    return monthlyHours / monthlyWorkDays
}

fun calculateExpectedRestFromRegisteredRules(
    workDays: Int,
    drivingSeconds: Long,
    continuousRestWithin24hHours: Double?,
    maxContinuousDrivingHours: Double?,
    restAfterContinuousDrivingHours: Double?,
    proportionalRestMinutesPerDrivenHour: Double?
): ExpectedRestResult {
    // This is the daily continuous rest times the work days. For example, 3 days × 8 h gives 86400
    // s; zero work days gives null.
    val continuousRestSeconds = continuousRestWithin24hHours
        ?.takeIf { it > 0.0 && workDays > 0 }
        ?.let { ((workDays * it) * 3600.0).roundToLong() }

    val drivingHours = drivingSeconds.coerceAtLeast(0L) / 3600.0
    val maxDrivingHours = maxContinuousDrivingHours?.takeIf { it > 0.0 }
    // Driving is split into full blocks of the maximum plus a remainder. For example, 12.5 h with
    // a 5 h maximum gives 2 blocks and 2.5 h left. With no maximum, all driving is remainder.
    val fullDrivingBlocks = maxDrivingHours?.let { kotlin.math.floor(drivingHours / it) } ?: 0.0
    val residualDrivingHours = maxDrivingHours?.let { drivingHours % it } ?: drivingHours

    val restForBlocksHours = restAfterContinuousDrivingHours
        ?.takeIf { it > 0.0 && maxDrivingHours != null }
        ?.let { it * fullDrivingBlocks }

    // With 2 h rest per block and 10 min per driven hour, the example gives 4 h + 2.5 × 10 / 60 h
    // ≈ 4.417 h, which is 15900 s.
    val restForResidualDrivingHours = proportionalRestMinutesPerDrivenHour
        ?.takeIf { it > 0.0 }
        ?.let { (residualDrivingHours * it) / 60.0 }

    val drivingRestSeconds = listOfNotNull(restForBlocksHours, restForResidualDrivingHours)
        .sum()
        .takeIf { it > 0.0 }
        ?.let { (3600.0 * it).roundToLong() }

    // The expected rest is the larger of the two figures, not their sum. It is null only when both
    // are null.
    val expectedRestSeconds = listOfNotNull(continuousRestSeconds, drivingRestSeconds).maxOrNull()
    return ExpectedRestResult(
        expectedSeconds = expectedRestSeconds,
        continuousRestSeconds = continuousRestSeconds,
        drivingRestSeconds = drivingRestSeconds
    )
}
