package com.example.solarapp.ui.screens.reportes

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

// Callback that forwards its captured values to reportesScreenLambda3.
class ReportesScreenLambda3(val preferences: SharedPreferences, val context: Context, val state: MutableState<*>, val reportSnapshotState: MutableState<*>, val isLoadingState: MutableState<*>) : () -> Unit {
  override fun invoke() {
    // States are held as MutableState<*>, so their value types are not checked before forwarding.
    reportesScreenLambda3(preferences, context, state, reportSnapshotState, isLoadingState)
  }
}
