/*
 * Describes one economic activity; source tells catalog entries apart from ones the user typed.
 */
package com.example.solarapp.data

data class EconomicActivity(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val source: String = "solar_catalog"
)
