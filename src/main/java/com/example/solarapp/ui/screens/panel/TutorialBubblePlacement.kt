/*
 * Placement choices for a tutorial bubble; TutorialStep defaults to AUTO.
 */
package com.example.solarapp.ui.screens.panel

enum class TutorialBubblePlacement {
    ABOVE,
    BELOW,
    AUTO
}
