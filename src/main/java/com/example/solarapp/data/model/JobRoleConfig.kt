/*
 * Describes a job role tied to a country code, with default-option and manual-entry flags.
 */
package com.example.solarapp.data.model

data class JobRoleConfig(
    val id: String,
    val name: String,
    val countryCode: String,
    val isDefaultOption: Boolean,
    val allowsManualEntry: Boolean
)
