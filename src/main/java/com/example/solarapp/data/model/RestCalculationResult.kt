/*
 * Carries the expected rest components, observed rest hours, their difference and warnings from
 * one rest calculation as immutable data.
 */
package com.example.solarapp.data.model

data class RestCalculationResult(
    val expectedContinuousRestWithin24h: Double?,
    val expectedRestAfterContinuousDriving: Double?,
    val expectedProportionalDrivingRest: Double?,
    val expectedTotalRestWithoutDoubleCounting: Double?,
    val observedRestHours: Double,
    val restDifference: Double?,
    val calculationWarnings: List<String>
)
