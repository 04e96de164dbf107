package com.example.solarapp.ui.screens.despacho

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Content object for mainMenuSummaryBlock. Colours are carried as Long values, and every argument
 * is fixed when the object is built.
 */
class DespachoSummaryBlock(
    private val label: String,
    private val value: String,
    private val hint: String,
    private val accentColor: Long,
    private val textColor: Long,
    private val borderColor: Long,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val flags: Int,
    private val flags1: Int
) : (Composer, Int) -> Unit {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Only the Composer and changed mask change per call.
        mainMenuSummaryBlock(
            label = label,
            value = value,
            hint = hint,
            accentColor = accentColor,
            textColor = textColor,
            borderColor = borderColor,
            modifier = modifier,
            onClick = onClick,
            flags = flags,
            flags1 = flags1,
            `$composer` = composer,
            `$changed` = changed
        )
    }
}
