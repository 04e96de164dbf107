/*
 * Uses Material 3's default Typography, unchanged, as the app's type scale.
 */
package com.example.solarapp.ui.theme

import androidx.compose.material3.Typography

val SolarTypography = Typography()
