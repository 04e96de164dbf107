/*
 * Summarizes evidence for a report: a route count, equipment plate list and an operational-events
 * flag.
 */
package com.example.solarapp.ui.screens.reportes

data class EvidenceReportDto(
    val routeCount: Int,
    val equipmentPlates: List<String>,
    val hasOperationalEvents: Boolean
)
