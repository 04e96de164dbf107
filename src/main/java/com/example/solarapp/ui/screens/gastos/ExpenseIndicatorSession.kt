/*
 * Pairs start and end Firebase Timestamps with a separately stored seconds count.
 */
package com.example.solarapp.ui.screens.gastos

import com.google.firebase.Timestamp

internal data class ExpenseIndicatorSession(
    val startedAt: Timestamp,
    val endedAt: Timestamp,
    val seconds: Long,
)
