package com.example.solarapp.ui.screens.perfil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Re-invokes SeguridadPrivacidadItem with the captured arguments when its scope recomposes.
private class SeguridadPrivacidadItemContent(
    private val title: String,
    private val icon: ImageVector,
    private val containerColor: Color,
    private val contentColor: Color,
    private val modifier: Modifier,
    private val accentColor: Color?,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Setting the lowest bit of the changed mask makes SeguridadPrivacidadItem run its body again
     * rather than skip on unchanged arguments. The defaults mask is passed through as captured.
     */
    @Composable
    override fun invoke(composer: Composer, force: Int) {
        SeguridadPrivacidadItem(
            title, icon, containerColor, contentColor, modifier, accentColor, onClick, composer,
            changed or 0x1, defaults
        )
    }
}
