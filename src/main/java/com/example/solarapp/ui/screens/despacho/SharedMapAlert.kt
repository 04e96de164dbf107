/*
 * Visible only in this file; places one alert at a LatLng point, with its label, iconType, id,
 * createdAt Long and createdBy string.
 */
package com.example.solarapp.ui.screens.despacho

import com.google.android.gms.maps.model.LatLng

private data class SharedMapAlert(
    val id: String,
    val label: String,
    val iconType: String,
    val point: LatLng,
    val createdAt: Long,
    val createdBy: String
)
