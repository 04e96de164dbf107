/*
 * Private value holder for three strings: title, article and description.
 */
package com.example.solarapp.ui.screens.empleador

private data class ContractWorkdayOption(
    val title: String,
    val article: String,
    val description: String
)
