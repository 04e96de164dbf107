/*
 * Visible only in this file; ties one uid's nick and avatar to a LatLng point and an updatedAt
 * Long.
 */
package com.example.solarapp.ui.screens.despacho

import com.google.android.gms.maps.model.LatLng

private data class SolarMapPresence(
    val uid: String,
    val nick: String,
    val avatar: String,
    val point: LatLng,
    val updatedAt: Long
)
