/*
 * Pairs an address string with a latLng that is itself stored as a String.
 */
package com.example.solarapp.ui.screens.despacho

internal data class AddressDetail(
    val address: String,
    val latLng: String
)
