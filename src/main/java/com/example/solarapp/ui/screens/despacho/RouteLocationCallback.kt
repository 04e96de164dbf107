/*
 * Turns each fused location fix into route guidance state: position, speed and bearing go into
 * shared Compose state, and the distance to the current route polyline is watched. If the worker
 * stays over 35 m off route long enough and outside a cooldown, a coroutine fetches a new route
 * and replaces routePoints. Off-route timing, the rerouting flag and the last recalculation time
 * live in MutableState across callbacks. Each accepted fix is also saved to shared preferences.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * lastAcceptedLocation is a cell shared with the creator, so the previous accepted fix survives
 * between callbacks.
 */
internal class RouteLocationCallback(
    private val lastAcceptedLocation: Ref.ObjectRef<Location>,
    private val parsedDestinationPoint: LatLng?,
    private val onOffRouteDetected: () -> Unit,
    private val onRouteStatus: (String) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onLocationAccepted: (LatLng, Float) -> Unit,
    private val onMovementState: (Boolean) -> Unit,
    private val workerPoint: MutableState<LatLng>,
    private val workerSpeedKmh: MutableState<Float>,
    private val workerBearing: MutableState<Float>,
    private val routePoints: MutableState<List<LatLng>>,
    private val offRouteSince: MutableState<Long>,
    private val offRouteUpdates: MutableState<Int>,
    private val lastRouteRecalculationAt: MutableState<Long>,
    private val rerouting: MutableState<Boolean>,
    private val destino: String,
    private val onRouteLoaded: (List<LatLng>) -> Unit,
    private val onRouteError: (String) -> Unit
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // With no last location the result is ignored.
        result.lastLocation?.let { location ->
            val priorValidLocation = lastAcceptedLocation.element
            // A rejected fix changes no state, and it is judged against the last accepted fix, not
            // the last raw one.
            if (!isValidRouteLocation(priorValidLocation, location)) return
            lastAcceptedLocation.element = location
            val currentPoint = LatLng(location.latitude, location.longitude)
            workerPoint.value = currentPoint
            // Meters per second to km/h: 2 m/s gives 7.2 km/h, enough to count as moving.
            val speedKmh = if (location.hasSpeed()) location.speed * 3.6f else 0f
            val movedMeters = priorValidLocation?.distanceTo(location) ?: 0f
            // Either threshold suffices; on the first fix movedMeters is 0, so only speed decides.
            val shouldMove = speedKmh >= 5f || movedMeters >= 12f
            workerSpeedKmh.value = speedKmh
            val bearing = when {
                speedKmh > 3f && location.hasBearing() -> location.bearing
                speedKmh > 3f && priorValidLocation != null && movedMeters >= 4f -> bearingBetween(
                    LatLng(priorValidLocation.latitude, priorValidLocation.longitude),
                    currentPoint
                )
                // A stored bearing of exactly 0 counts as unset, so due north falls through to the
                // route-derived bearing.
                workerBearing.value > 0f -> workerBearing.value
                routePoints.value.size >= 2 -> routeBearingForWorker(currentPoint, routePoints.value)
                else -> workerBearing.value
            }
            workerBearing.value = bearing
            val nowMs = System.currentTimeMillis()
            // Coarse fixes still update position but cannot start a reroute.
            val accuracyAllowsReroute = !location.hasAccuracy() || location.accuracy <= 50f
            val destinationForReroute = parsedDestinationPoint ?: routePoints.value.lastOrNull()
            if (routePoints.value.size >= 2 && destinationForReroute != null && accuracyAllowsReroute) {
                val distanceToRoute = minDistanceToRouteMeters(currentPoint, routePoints.value)
                if (distanceToRoute > 35.0) {
                    // The timestamp is set only on the first off-route fix of a streak, so the
                    // streak's age can be measured.
                    if (offRouteSince.value == 0L) offRouteSince.value = nowMs
                    offRouteUpdates.value = offRouteUpdates.value + 1
                } else {
                    offRouteSince.value = 0L
                    offRouteUpdates.value = 0
                }
                // Example: first off-route fix at 10 000 ms, next at 12 500 ms gives 2 500 ms
                // elapsed; with the last recalculation at 0 the 12 000 ms cooldown is also met.
                val offRouteElapsed = offRouteSince.value > 0L && nowMs - offRouteSince.value >= 2_000L
                val cooldownReady = nowMs - lastRouteRecalculationAt.value >= 12_000L
                // Recalculate only after staying off route for a while and outside the cooldown window
                if (!rerouting.value && offRouteElapsed && offRouteUpdates.value >= 1 && cooldownReady) {
                    // Set before launching so later fixes skip detection while the fetch runs; the
                    // stamp starts the cooldown even if the fetch fails.
                    rerouting.value = true
                    lastRouteRecalculationAt.value = nowMs
                    onOffRouteDetected()
                    onRouteStatus("Recalculando ruta vial...")
                    recordMapEvent(context, "ruta_recalculada", "Desvio detectado a ${distanceToRoute.toInt()} m de la ruta")
                    scope.launch {
                        // The result is a Result, handled by onSuccess and onFailure below.
                        fetchDrivingRoutePoints("", destino, currentPoint, destinationForReroute)
                            .onSuccess { points ->
                                if (points.size >= 2) {
                                    routePoints.value = points
                                    onRouteLoaded(points)
                                    offRouteSince.value = 0L
                                    offRouteUpdates.value = 0
                                    onRouteStatus("Ruta recalculada")
                                } else {
                                    // The old route stays and the off-route counters are kept, so
                                    // another attempt can start once the cooldown passes.
                                    onRouteStatus("No se pudo recalcular ruta vial")
                                }
                                rerouting.value = false
                            }
                            .onFailure {
                                // On failure the previous route stays in use.
                                onRouteStatus("Ruta en curso")
                                onRouteError("No se pudo recalcular; se mantiene la ultima ruta valida. ${directionsErrorMessage(it)}")
                                rerouting.value = false
                            }
                    }
                }
            }
            // apply writes in the background; position is stored as "lat,lng" text.
            context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE).edit()
                .putString("last_known_latlng", "${location.latitude},${location.longitude}")
                .putFloat("last_known_speed_kmh", speedKmh)
                .putLong("last_known_location_at", System.currentTimeMillis())
                .apply()
            onLocationAccepted(currentPoint, speedKmh)
            onMovementState(shouldMove)
            // Skipped while rerouting so the recalculation status stays visible until the fetch
            // ends.
            if (routePoints.value.size >= 2 && !rerouting.value) {
                onRouteStatus("Ruta en curso")
            }
        }
    }
}
