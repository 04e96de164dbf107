/*
 * Pairs a prediction's description text with its placeId; both are visible only within the module.
 */
package com.example.solarapp.ui.screens.despacho

internal data class AddressPrediction(
    val description: String,
    val placeId: String
)
