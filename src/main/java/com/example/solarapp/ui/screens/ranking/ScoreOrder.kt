/*
 * Two score-order choices, each carrying a fixed Spanish label text.
 */
package com.example.solarapp.ui.screens.ranking

internal enum class ScoreOrder(val label: String) {
    HIGHEST("Puntuacion mas alta"),
    LOWEST("Puntuacion mas baja")
}
