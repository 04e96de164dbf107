/*
 * Lists the five possible states of a comparison, as constants carrying no data.
 */
package com.example.solarapp.ui.screens.reportes

enum class ComparisonStatus { EXCEEDED, WITHIN_RANGE, NOT_COMPARABLE, NOT_CONFIGURED, PERIOD_IN_PROGRESS }
