/*
 * Names each possible result state of a report calculation.
 */
package com.example.solarapp.data.model

enum class ReportCalculationStatus {
    COMPLETE,
    PARTIAL_DATA,
    MISSING_CONTRACTUAL_CONDITIONS,
    MISSING_WORK_RULES,
    NO_OBSERVED_RECORDS
}
