/*
 * Unit tests for economic activity lookup. resolveEconomicActivity trims input, matches catalog
 * names, returns null for a partial name and turns unknown text into a custom entry with user
 * source. bestMatchFor prefers names over aliases over partial matches, and gives null for blank
 * input.
 */
package com.example.solarapp.ranking

import com.example.solarapp.data.EconomicActivityCatalog
import com.example.solarapp.data.bestMatchFor
import com.example.solarapp.data.resolveEconomicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EconomicActivityRulesTest {
    private val catalog = EconomicActivityCatalog.activities

    @Test
    fun resolvesCatalogNamesRejectsPartialsAndKeepsUnknownAsCustom() {
        assertEquals("retail", resolveEconomicActivity(" retail ", "")?.id)
        assertNull(resolveEconomicActivity("Transporte", ""))
        val custom = resolveEconomicActivity("Apicultura sur", "")!!
        // The custom id is custom_ followed by the lowercased name with its space removed.
        assertEquals("custom_apiculturasur" to "usuario", custom.id to custom.source)
    }

    @Test
    fun bestMatchPrefersNameThenAliasThenPartial() {
        assertEquals("forestal", catalog.bestMatchFor("Celulosa")?.id)
        assertEquals("mineria", catalog.bestMatchFor("faena")?.id)
        assertNull(catalog.bestMatchFor("  "))
    }
}
