package com.example.solarapp.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Fondos oscuros ────────────────────────────────────────────────
val BackgroundPrimary       = Color(0xFF11171B)  // fondo general
/**
 * Used as the Material surface color, with TextPrimary as onSurface.
 */
val BackgroundSurface       = Color(0xFF1B252B)  // fondo de tarjetas y cards
val BackgroundBorder        = Color(0xFF3A4A52)  // borde de tarjeta, separadores

// ─── Tarjetas claras ───────────────────────────────────────────────
val CardBackground          = Color(0xFFE8EEF0)  // fondo de la tarjeta
val CardBorder              = Color(0xFF9FB0B8)  // borde de la tarjeta
/**
 * Same value as TextOnCard, but the two are separate constants, so changing one does not change
 * the other.
 */
val CardText                = Color(0xFF152126)  // texto sobre tarjetas claras

// ─── Acentos ───────────────────────────────────────────────────────
val AccentOrange            = Color(0xFFF4A340)  // acento principal
/**
 * Material secondary color in SolarColorScheme, paired with TextOnButton as onSecondary.
 */
val AccentAmber             = Color(0xFF5BCBD8)  // acento secundario

// ─── Inputs ────────────────────────────────────────────────────────
val InputBackground         = Color(0xFFDDE7EA)  // fondo de inputs
val InputBackgroundFocused  = Color(0xFFF0F6F7)  // fondo de inputs con foco
val InputBorder             = Color(0xFF8EA4AD)  // borde de inputs
val InputText               = Color(0xFF122025)  // color del texto ingresado
val InputPlaceholder        = Color(0xFF66777F)  // color del placeholder

// ─── Display tipo LCD ──────────────────────────────────────────────
val DisplayGreen            = Color(0xFF6EF0A7)  // texto verde del display LCD
val DisplayBackground       = Color(0xFF071113)  // fondo casi negro del display LCD

// ─── Textos ────────────────────────────────────────────────────────
val TextPrimary             = Color(0xFFF4F7F8)  // texto principal sobre fondo oscuro
val TextSecondary           = Color(0xFFC0CCD1)  // texto secundario, subtítulos
/**
 * Same value as DisplayBackground. It serves as onPrimary and onSecondary, so it must stay
 * readable on both accents.
 */
val TextOnButton            = Color(0xFF071113)  // texto dentro de botones primarios

// ─── Texto sobre cards (fondo claro) ───────────────────────────────
val TextOnCard              = Color(0xFF152126)  // título principal de la tarjeta

// ─── Estados / semáforo ────────────────────────────────────────────
val StateSuccess            = Color(0xFF5CE48B)  // estado correcto / activo
val StateDanger             = Color(0xFFFF5C68)  // errores
val StateWarning            = Color(0xFFFFC857)  // alertas moderadas
val StateInactive           = Color(0xFF8EA1AA)  // dispositivos inactivos

// ─── General ───────────────────────────────────────────────────────
val White                   = Color(0xFFFFFFFF)
/**
 * The leading byte is alpha, and 0x00 makes the color fully transparent whatever the RGB bytes
 * are.
 */
val Transparent             = Color(0x00000000)

// ─── Ranking ───────────────────────────────────────────────────────
val backgroundElevated      = Color(0xFF243139)  // tarjetas y botones sobre BackgroundSurface
val borderDefault           = Color(0xFF4A5C65)  // borde de tarjetas elevadas
val gold                    = Color(0xFFFFD24A)  // icono de regreso del ranking
val textMuted               = Color(0xFF8EA1AA)  // textos de apoyo
