/*
 * Groups one country's locale, currency and number formatting with the labor articles and job
 * roles it offers.
 */
package com.example.solarapp.data.model

/**
 * As a data class, equality and copy cover all nine fields, including both lists.
 */
data class CountryConfig(
    val countryCode: String,
    val countryName: String,
    val locale: String,
    val currencyCode: String,
    val currencySymbol: String,
    val decimalSeparator: String,
    val thousandSeparator: String,
    val laborArticles: List<LaborArticleConfig>,
    val jobRoles: List<JobRoleConfig>
)
