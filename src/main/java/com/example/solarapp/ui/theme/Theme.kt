package com.example.solarapp.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ─── Esquema unificado ───────────────────────────────────────────────────────
// Paleta: fondo oscuro, acento naranja, superficies charcoal.
// La app no tiene modo dark/light — el tema es fijo.

private val SolarColorScheme = darkColorScheme(
    // Acentos primarios
    primary            = AccentOrange,       // naranja — selecciones activas
    onPrimary          = TextOnButton,       // texto oscuro sobre botones naranjas
    secondary          = AccentAmber,        // acento secundario
    onSecondary        = TextOnButton,
    tertiary           = StateSuccess,       // verde — estados positivos

    // Fondos y superficies
    background         = BackgroundPrimary,  // fondo global oscuro
    onBackground       = TextPrimary,        // blanco suave — texto principal
    surface            = BackgroundSurface,  // charcoal — tarjetas y AppBar
    onSurface          = TextPrimary,

    // Variantes de superficie
    surfaceVariant     = BackgroundBorder,   // azul pizarra — divisores y separadores
    onSurfaceVariant   = TextSecondary,      // plata azulado — texto de apoyo, subtítulos

    // Feedback y errores
    error              = StateDanger,        // coral — errores y alertas críticas
    onError            = TextPrimary,
)

/**
 * Tema raíz de la aplicación.
 * Paleta fija — no hay alternancia dark/light.
 *
 * Sincroniza la [StatusBar] y [NavigationBar] del sistema con el fondo
 * de la app.
 */
@Composable
fun SolarAppTheme(content: @Composable () -> Unit) {
    val view = LocalView.current

    // Previews run in edit mode with no Activity window, so the window setup is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, which keeps window changes out of
        // composition itself.
        SideEffect {
            // The view's context must be the Activity itself, because a wrapped context makes this
            // cast throw.
            val window = (view.context as Activity).window

            // Barras del sistema con el mismo color que el fondo
            window.statusBarColor     = BackgroundPrimary.toArgb()
            window.navigationBarColor = BackgroundPrimary.toArgb()

            // Íconos de la barra del sistema en blanco (tema oscuro)
            val insetsController = WindowCompat.getInsetsController(window, view)
            // False asks for light icons, which stay visible on the dark BackgroundPrimary bars.
            insetsController.isAppearanceLightStatusBars     = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    // The scheme is fixed, so the system dark mode setting never switches these colors.
    MaterialTheme(
        colorScheme = SolarColorScheme,
        typography  = SolarTypography,
        content     = content
    )
}
