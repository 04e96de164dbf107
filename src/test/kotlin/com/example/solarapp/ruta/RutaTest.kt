/*
 * Tests the route screen under Robolectric. One test seeds an active dispatch in the "solar_turno"
 * preferences and walks the UI back to the map, expecting the origin, the destination and the
 * in-progress label. The other drives RouteLocationCallback directly with plain state holders and
 * synthetic GPS fixes: one fix on the route, then two about 60 m off it. It expects a
 * "ruta_recalculada" event in map_events only once the deviation has lasted 2 s, then a replaced
 * route and a "Ruta recalculada" status.
 */
package com.example.solarapp.ruta

import com.example.solarapp.AppTest
import com.example.solarapp.openPanelAsNewUser
import com.example.solarapp.waitText
import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.solarapp.ui.screens.despacho.RouteLocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RutaTest : AppTest() {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val turno get() = context.getSharedPreferences("solar_turno", Context.MODE_PRIVATE)
    private val origin = LatLng(-33.45, -70.66)
    /**
     * Same latitude as origin, so the route runs east–west along -33.45 and any fix at another
     * latitude lies off it by exactly that difference.
     */
    private val destination = LatLng(-33.45, -70.60)

    @Test
    fun activeDispatchOpensTheMapWithItsRoute() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scenario = openPanelAsNewUser(rule, "ruta").second
        // commit() writes synchronously, so the dispatch is stored before the buttons below are
        // pressed; the latlng strings match origin and destination.
        turno.edit()
            .putString("despacho_origen", "Bodega Central").putString("despacho_origen_latlng", "-33.45,-70.66")
            .putString("despacho_destino", "Puerto Seco").putString("despacho_destino_latlng", "-33.45,-70.60")
            .putBoolean("route_active", true).commit()
        click("INICIAR TURNO")
        click("Turno activo")
        click("VOLVER AL MAPA")
        waitText(rule, "Puerto Seco")
        waitText(rule, "Bodega Central")
        waitText(rule, "Ruta en curso")
    }

    private val start = System.currentTimeMillis()

    /** A fix as the device stamps it, [seconds] after the start. */
    private fun fix(lat: Double, lng: Double, seconds: Double) = LocationResult.create(listOf(Location("gps").apply {
        latitude = lat
        longitude = lng
        accuracy = 5f
        time = start + (seconds * 1000).toLong()
    }))

    @Test
    fun sixtyMetresOffTheRouteForTwoSecondsRecalculatesIt() {
        // Cleared first so the null check below sees only events these fixes cause.
        turno.edit().remove("map_events").commit()
        val routePoints = mutableStateOf(listOf(origin, destination))
        val rerouting = mutableStateOf(false)
        val statuses = mutableListOf<String>()
        val callback = RouteLocationCallback(
            lastAcceptedLocation = Ref.ObjectRef(), parsedDestinationPoint = destination, onOffRouteDetected = {},
            onRouteStatus = { statuses += it }, context = context, scope = CoroutineScope(Dispatchers.Unconfined),
            onLocationAccepted = { _, _ -> }, onMovementState = {}, workerPoint = mutableStateOf(origin),
            workerSpeedKmh = mutableStateOf(0f), workerBearing = mutableStateOf(0f), routePoints = routePoints,
            offRouteSince = mutableStateOf(0L), offRouteUpdates = mutableStateOf(0), lastRouteRecalculationAt = mutableStateOf(0L),
            rerouting = rerouting, destino = "Puerto Seco", onRouteLoaded = {}, onRouteError = {}
        )
        // One degree of latitude is taken as 111,320 m, so this point sits 60.5 m north of the
        // route line, which the expected "60 m" detail reflects.
        val offLat = -33.45 + 60.5 / 111_320.0
        callback.onLocationResult(fix(-33.45, -70.650, 0.0))
        callback.onLocationResult(fix(offLat, -70.6498, 5.0))
        // Off the route, but not yet for 2 s: the route stays.
        assertNull(turno.getString("map_events", null))
        // Both the wall clock and the fix stamps (5.0 to 7.1 s) move more than 2 s past the first
        // off-route fix before the next one arrives.
        Thread.sleep(2_100)
        callback.onLocationResult(fix(offLat, -70.6495, 7.1))
        val event = JSONArray(turno.getString("map_events", null)).getJSONObject(0)
        assertEquals("ruta_recalculada", event.getString("type"))
        assertEquals("Desvio detectado a 60 m de la ruta", event.getString("detail"))
        // The reroute finishes asynchronously, so the route is checked only once rerouting turns
        // false, waiting up to 5 s.
        rule.waitUntil(5_000) { !rerouting.value }
        assertEquals(listOf(LatLng(offLat, -70.6495), destination), routePoints.value)
        assertTrue("Ruta recalculada" in statuses)
    }
}
