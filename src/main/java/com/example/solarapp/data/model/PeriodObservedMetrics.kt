/*
 * Holds one user's observed totals for a period between two timestamps (hours per category, work
 * days and money amounts) and reports whether any of them was recorded.
 */
package com.example.solarapp.data.model

data class PeriodObservedMetrics(
    val userId: String,
    val employerId: String?,
    val periodStart: Long,
    val periodEnd: Long,
    val effectiveWorkDays: Int,
    val laborHours: Double,
    val drivingHours: Double,
    val waitingHours: Double,
    val auxiliaryHours: Double,
    val restObservedHours: Double,
    val detentionHours: Double,
    val fuelTaskHours: Double,
    val unclassifiedHours: Double,
    val assignmentAmount: Long,
    val expensesAmount: Long,
    val allowanceReceivedAmount: Long,
    val generatedAt: Long
) {
    /**
     * Any positive day count or hour total, or any nonzero amount, counts as a record;
     * unclassifiedHours is not checked.
     */
    fun hasObservedRecords(): Boolean {
        // Amounts use != 0, so zero days and hours with expensesAmount of -500 still returns true.
        return effectiveWorkDays > 0 ||
            laborHours > 0.0 ||
            drivingHours > 0.0 ||
            waitingHours > 0.0 ||
            auxiliaryHours > 0.0 ||
            restObservedHours > 0.0 ||
            detentionHours > 0.0 ||
            fuelTaskHours > 0.0 ||
            assignmentAmount != 0L ||
            expensesAmount != 0L ||
            allowanceReceivedAmount != 0L
    }
}
