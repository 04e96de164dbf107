/*
 * Immutable pairing of a vehicle-type code with its display label, compared by value.
 */
package com.example.solarapp.ui.screens.despacho

data class SpecialVehicleType(val code: String, val label: String)
