/*
 * Lists the five units a compared value can be expressed in.
 */
package com.example.solarapp.ui.screens.reportes

enum class ComparisonUnit { SECONDS, DAYS, CLP_TOTAL, CLP_PER_DAY, PERCENTAGE }
