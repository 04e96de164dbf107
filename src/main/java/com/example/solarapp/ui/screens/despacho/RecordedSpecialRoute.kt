/*
 * Holds one route as a list of Google Maps LatLng points, tagged with a SpecialVehicleType, origin
 * and destination text, an id and a createdAt Long.
 */
package com.example.solarapp.ui.screens.despacho

import com.google.android.gms.maps.model.LatLng

private data class RecordedSpecialRoute(
    val id: String,
    val vehicleType: SpecialVehicleType,
    val points: List<LatLng>,
    val origin: String,
    val destination: String,
    val createdAt: Long
)
