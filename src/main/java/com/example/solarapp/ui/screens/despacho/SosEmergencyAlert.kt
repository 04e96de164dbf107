/*
 * Immutable record of one SOS alert, bundling the worker's contact, vehicle details, location
 * text, map link and creation metadata.
 */
package com.example.solarapp.ui.screens.despacho

data class SosEmergencyAlert(
    val id: String,
    val workerName: String,
    val phone: String,
    val plate: String,
    val brand: String,
    val model: String,
    val year: String,
    val vehicleType: String,
    val location: String,
    val mapsLink: String,
    val createdAt: Long,
    val createdBy: String
)
