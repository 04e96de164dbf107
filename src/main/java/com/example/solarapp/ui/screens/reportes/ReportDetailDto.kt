/*
 * Groups a report's detail lists: row texts, indicator events, chronology events and system
 * observations.
 */
package com.example.solarapp.ui.screens.reportes

data class ReportDetailDto(
    val assignmentRows: List<String>,
    val expenseRows: List<String>,
    val indicatorEvents: List<IndicatorEvent>,
    val viaticumRows: List<String>,
    val chronology: List<ChronologyEvent>,
    val systemObservations: List<String>
)
