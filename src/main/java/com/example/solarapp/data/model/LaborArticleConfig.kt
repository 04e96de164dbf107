/*
 * Describes a country's labor article, the job role ids it covers, and its optional work rules.
 */
package com.example.solarapp.data.model

data class LaborArticleConfig(
    val id: String,
    val countryCode: String,
    val articleCode: String,
    val articleLabel: String,
    val description: String,
    val appliesToJobRoleIds: List<String>,
    val workRules: WorkRulesConfig?,
    val isActive: Boolean
)
