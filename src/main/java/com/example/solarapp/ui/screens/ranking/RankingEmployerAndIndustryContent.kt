package com.example.solarapp.ui.screens.ranking

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.solarapp.data.EconomicActivity
import com.example.solarapp.ui.theme.AccentOrange

private class RankingEmployerAndIndustryContent(
    private val industryOptions: List<EconomicActivity>,
    private val employerName: MutableState<String>,
    private val employerRut: MutableState<String>,
    private val industrySegment: MutableState<String>,
    private val industryActivityId: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        Text("Empleador evaluado", color = AccentOrange, fontSize = 13.sp, fontWeight = FontWeight.Black)
        // The employer is shown only as a label. This content gives no way to edit name or RUT.
        RegisteredEmployerLabel(
            employerName = employerName.value,
            employerRut = employerRut.value
        )
        // The selection callback is remembered without keys, so one instance survives
        // recompositions. It writes through the captured MutableState holders, so it still updates
        // the current state.
        EconomicActivityDropdownField(
            selectedName = industrySegment.value,
            selectedId = industryActivityId.value,
            options = industryOptions,
            label = "Actividad economica o segmento industrial",
            placeholder = "Seleccionar actividad economica",
            onSelected = remember {
                { activity: EconomicActivity ->
                    industrySegment.value = activity.name
                    // Name and id are always written together, so the dropdown's selectedName and
                    // selectedId never point at different activities.
                    industryActivityId.value = activity.id
                }
            }
        )
    }
}
