package com.example.solarapp.ui.screens.ranking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.ui.theme.TextOnButton

private class RankingSaveButtonContent(private val saving: MutableState<Boolean>) :
    Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Reading saving.value here recomposes this content when a save starts or ends. While
        // saving, the spinner replaces both icon and label.
        if (saving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = TextOnButton,
                strokeWidth = 2.dp
            )
        } else {
            Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
            // Keeps an 8dp gap between the save icon and its label inside the row.
            Spacer(Modifier.size(8.dp))
            Text("GUARDAR EVALUACION", fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}
