package com.example.solarapp.ui.screens.despacho

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Content object that draws auxiliaryOptionCardContent with a fixed title, icon, click action and
 * selected/enabled state.
 */
class DespachoOptionCard(
    private val title: String,
    private val icon: ImageVector,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val flags: Int,
    private val flags1: Int
) : (Composer, Int) -> Unit {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Arguments go through unchanged, together with the caller's Composer and changed mask.
        auxiliaryOptionCardContent(
            title = title,
            icon = icon,
            onClick = onClick,
            modifier = modifier,
            selected = selected,
            enabled = enabled,
            flags = flags,
            flags1 = flags1,
            `$composer` = composer,
            `$changed` = changed
        )
    }
}
