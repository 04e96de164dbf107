/*
 * Immutable ranking entry pairing an employer with one activity, its score and evaluation count.
 */
package com.example.solarapp.ui.screens.ranking

internal data class RankedEmployer(
    val id: String,
    val name: String,
    val activityId: String,
    val activityName: String,
    val score: Double,
    val evaluationCount: Long
)
