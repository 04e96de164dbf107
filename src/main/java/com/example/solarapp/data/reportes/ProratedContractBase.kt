/*
 * Monthly contract figures scaled to a period; null means none given.
 */
package com.example.solarapp.data.reportes

data class ProratedContractBase(
    val laborHours: Double?,
    val workDays: Double?,
    val waitingHours: Double?
)
