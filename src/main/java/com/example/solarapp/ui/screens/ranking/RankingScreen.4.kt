package com.example.solarapp.ui.screens.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.solarapp.data.EconomicActivity
import com.example.solarapp.data.matchesQuery
import com.example.solarapp.ui.theme.AccentOrange
import com.example.solarapp.ui.theme.BackgroundBorder
import com.example.solarapp.ui.theme.BackgroundSurface
import com.example.solarapp.ui.theme.TextPrimary
import com.example.solarapp.ui.theme.TextSecondary

// Dropdown field that lets the user pick an economic activity, with a search
// box and a filtered list of options shown in a dialog.
@Composable
internal fun EconomicActivityDropdownField(
    value: String,
    selectedId: String,
    options: List<EconomicActivity>,
    label: String,
    placeholder: String,
    onSelect: (EconomicActivity) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Keyed on value, so the search text resets whenever the parent passes a new selection, and it
    // starts out as the current selection's text.
    var query by remember(value) { mutableStateOf(value) }
    // Recomputed only when query or options change. The query is trimmed; a blank one keeps every
    // option. Sorting on a boolean puts false first, so a name equal to the query (ignoring case)
    // comes before the rest. Ties are then ordered by name. At most 80 rows are kept.
    val filtered = remember(query, options) {
        val normalizedQuery = query.trim()
        // Exact name matches first, then alphabetical by name.
        options
            .filter { normalizedQuery.isBlank() || it.matchesQuery(normalizedQuery) }
            .sortedWith(compareBy<EconomicActivity> { !it.name.equals(normalizedQuery, ignoreCase = true) }.thenBy { it.name })
            .take(80)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF10150E))
                .border(1.dp, BackgroundBorder, RoundedCornerShape(8.dp))
                .clickable {
                    // Reloads the query from value on each open, so text typed before an earlier
                    // dismissal is dropped and the list first shows matches for the current
                    // selection.
                    query = value
                    expanded = true
                }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value shows the placeholder in the secondary color instead of an empty row.
            Text(
                text = value.ifBlank { placeholder },
                modifier = Modifier.weight(1f),
                color = if (value.isBlank()) TextSecondary else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
            Icon(
                Icons.Filled.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AccentOrange
            )
        }
    }
    // Declared outside the Column, so opening the dialog does not change the field's layout.
    if (expanded) {
        // Dismissing or pressing the close button only hides the dialog; onSelect is not called,
        // so the selection stays as it was.
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(onClick = { expanded = false }) {
                    Text("Cerrar")
                }
            },
            title = {
                Text(
                    text = label,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar actividad económica") },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedContainerColor = Color(0xFF10150E),
                            unfocusedContainerColor = Color(0xFF10150E),
                            cursorColor = AccentOrange,
                            focusedBorderColor = AccentOrange,
                            unfocusedBorderColor = BackgroundBorder,
                            focusedLabelColor = AccentOrange,
                            unfocusedLabelColor = TextSecondary
                        )
                    )
                    // Shown when the query matches nothing, and also when options is empty, even
                    // with a blank query.
                    if (filtered.isEmpty()) {
                        Text(
                            text = "Sin coincidencias. Selecciona una actividad economica del catalogo para normalizar la evaluacion.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    } else {
                        // Rows are plain composables inside a scrolling Column, not a lazy list,
                        // so every kept row is composed at once; the cap of 80 bounds that work.
                        filtered.forEach { option ->
                            Text(
                                text = option.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFF10150E))
                                    .border(
                                        1.dp,
                                        if (option.id == selectedId) AccentOrange else BackgroundBorder,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // onSelect runs before the dialog closes. If the parent
                                        // then changes value, the keyed query resets to the new
                                        // text.
                                        onSelect(option)
                                        expanded = false
                                    }
                                    .padding(horizontal = 10.dp, vertical = 9.dp),
                                color = if (option.id == selectedId) AccentOrange else TextPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            },
            containerColor = BackgroundSurface,
            titleContentColor = TextPrimary,
            textContentColor = TextPrimary
        )
    }
}
