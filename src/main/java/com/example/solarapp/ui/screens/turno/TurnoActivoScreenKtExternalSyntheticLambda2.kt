package com.example.solarapp.ui.screens.turno

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/* synthetic */ class TurnoActivoScreenKtExternalSyntheticLambda2(
    @JvmField val text: String,
    @JvmField val icon: ImageVector,
    @JvmField val firstValue: Long,
    @JvmField val secondValue: Long,
    @JvmField val color: Color?,
    @JvmField val action: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {
    // Re-invokes the captured composable call with the recomposition arguments
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be the Composer and p2 an Int; any other runtime type makes the cast throw
        // before the captured arguments are passed on unchanged.
        return turnoActivoLambda(
            text,
            icon,
            firstValue,
            secondValue,
            color,
            action,
            changed,
            defaults,
            p1 as Composer,
            p2 as Int
        )
    }
}
