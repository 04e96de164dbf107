/*
 * Expected rest in seconds: the chosen figure plus both candidate parts, each possibly null.
 */
package com.example.solarapp.data.reportes

data class ExpectedRestResult(
    val expectedSeconds: Long?,
    val continuousRestSeconds: Long?,
    val drivingRestSeconds: Long?
)
