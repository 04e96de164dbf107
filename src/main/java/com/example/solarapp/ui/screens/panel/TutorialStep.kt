/*
 * Tutorial step text aimed at targetKey; placement defaults to AUTO and informationalOnly to
 * false.
 */
package com.example.solarapp.ui.screens.panel

data class TutorialStep(
    val title: String,
    val body: String,
    val targetKey: String,
    val placement: TutorialBubblePlacement = TutorialBubblePlacement.AUTO,
    val informationalOnly: Boolean = false
)
