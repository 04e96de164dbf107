package com.example.solarapp.data.reportes

import com.example.solarapp.data.model.PeriodObservedMetrics

/**
 * Builds observed metrics for one user and employer within the given period.
 */
interface PeriodObservedMetricsSource {
    fun buildObservedMetrics(
        userId: String,
        employerId: String,
        periodStart: Long,
        periodEnd: Long
    ): PeriodObservedMetrics
}
