/*
 * Visible only in this file; bundles a code, a label and a secondsKey string.
 */
package com.example.solarapp.ui.screens.despacho

private data class RouteDetentionReason(
    val code: String,
    val label: String,
    val secondsKey: String
)
