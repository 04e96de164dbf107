/*
 * Lists the four journey distribution patterns, including shift work and a custom option.
 */
package com.example.solarapp.data.model

enum class JourneyDistributionType {
    MONDAY_TO_FRIDAY,
    MONDAY_TO_SATURDAY,
    SHIFT,
    CUSTOM
}
