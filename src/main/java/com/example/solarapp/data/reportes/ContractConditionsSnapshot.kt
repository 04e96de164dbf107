/*
 * Pairs an effective timestamp with the condition values, stored as strings.
 */
package com.example.solarapp.data.reportes

data class ContractConditionsSnapshot(
    val effectiveAt: Long,
    val values: Map<String, String>
)
