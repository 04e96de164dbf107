package com.example.solarapp.ui.screens.despacho

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Composable content object that draws mainMenuSectionContent with arguments fixed at
 * construction. It can go wherever a (Composer, Int) -> Unit content is expected.
 */
class DespachoSectionContent(
    private val title: String,
    private val onSelect: (DespachoOption) -> Unit,
    private val hint: String,
    private val modifier: Modifier,
    private val label: String,
    private val leading: (@Composable () -> Unit)?,
    private val trailing: (@Composable () -> Unit)?,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int
) : (Composer, Int) -> Unit {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Only the caller's Composer and changed mask vary between calls.
        mainMenuSectionContent(
            title = title,
            onSelect = onSelect,
            hint = hint,
            modifier = modifier,
            label = label,
            leading = leading,
            trailing = trailing,
            flags = flags,
            flags1 = flags1,
            flags2 = flags2,
            `$composer` = composer,
            `$changed` = changed
        )
    }
}
