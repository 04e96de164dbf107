/*
 * Effect result that stops the fused location client from sending updates to the given callback
 * once the effect is disposed.
 */
package com.example.solarapp.ui.screens.despacho

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

internal class RemoveLocationUpdatesDisposableEffectResult(
    private val locationClient: FusedLocationProviderClient,
    private val callback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        locationClient.removeLocationUpdates(callback)
    }
}
