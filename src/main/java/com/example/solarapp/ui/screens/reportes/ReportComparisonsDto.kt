/*
 * Wraps a list of comparison items in one value.
 */
package com.example.solarapp.ui.screens.reportes

data class ReportComparisonsDto(
    val items: List<ComparisonItemDto>
)
