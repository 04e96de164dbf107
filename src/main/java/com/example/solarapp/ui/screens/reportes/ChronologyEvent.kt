/*
 * Records one timestamped event with its type and detail text.
 */
package com.example.solarapp.ui.screens.reportes

import com.example.solarapp.ui.screens.turno.formatTimestamp

data class ChronologyEvent(
    val timestamp: Long,
    val type: String,
    val detail: String
) {
    /**
     * Has no backing field, so it is reformatted from timestamp on every read.
     */
    val dateTimeLabel: String
        get() = formatTimestamp(timestamp)
}
