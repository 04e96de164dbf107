/*
 * Wraps refreshReport as a no-argument function object, so a caller can hold one instance and
 * invoke it later to reload the report into the held states.
 */
package com.example.solarapp.ui.screens.reportes

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

// Callback that forwards its captured values to refreshReport.
class ReportesScreenRefreshLambda(val preferences: SharedPreferences, val context: Context, val reportState: MutableState<OperationalReport?>, val reportSnapshotState: MutableState<ReportPeriodSnapshot?>, val isLoadingState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    refreshReport(preferences, context, reportState, reportSnapshotState, isLoadingState)
  }
}
