// Stand-in for the Google Directions server (driving routes between two places), which can't be
// reached here: it answers with the straight segment from origin to destination.
package com.example.solarapp.directions

import com.google.android.gms.maps.model.LatLng

object DirectionsServer {
    /** Points of the driving route from [origin] to [destination], in travel order. */
    fun drivingRoute(origin: LatLng, destination: LatLng): List<LatLng> = listOf(origin, destination)
}
