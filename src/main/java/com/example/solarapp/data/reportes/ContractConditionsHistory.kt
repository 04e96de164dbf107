/*
 * Keeps contract-condition snapshots as one JSON array string in SharedPreferences and finds the
 * one in force at a given time. Saving appends an entry holding effectiveAt and a string-valued
 * values object. Reading parses every entry, skips unusable ones, and returns the latest whose
 * effectiveAt is not after the period end.
 */
package com.example.solarapp.data.reportes

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

const val CONTRACT_CONDITIONS_HISTORY_KEY = "contract_conditions_history_v1"

/**
 * True for any non-blank stored text, even text that fails to parse.
 */
fun SharedPreferences.hasContractConditionsHistory(): Boolean =
    !getString(CONTRACT_CONDITIONS_HISTORY_KEY, null).isNullOrBlank()

/** Latest stored snapshot whose effective time is not after [periodEndMillis]. */
fun SharedPreferences.contractConditionsAt(periodEndMillis: Long): ContractConditionsSnapshot? =
    getString(CONTRACT_CONDITIONS_HISTORY_KEY, null)
        ?.takeIf { it.isNotBlank() }
        ?.let { raw -> runCatching { JSONArray(raw) }.getOrNull() }
        ?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // optLong defaults to 0, so entries with a missing or non-positive time are
                // dropped.
                val effectiveAt = item.optLong("effectiveAt", 0L).takeIf { it > 0L } ?: return@mapNotNull null
                // A missing values object gives an empty map rather than dropping the entry.
                val valuesJson = item.optJSONObject("values") ?: JSONObject()
                val values = buildMap {
                    valuesJson.keys().forEach { key -> put(key, valuesJson.optString(key, "")) }
                }
                // When several snapshots share the top effectiveAt, maxByOrNull keeps the first in
                // array order.
                ContractConditionsSnapshot(effectiveAt, values)
            }.filter { it.effectiveAt <= periodEndMillis }.maxByOrNull { it.effectiveAt }
        }

fun saveContractConditionsSnapshot(
    prefs: SharedPreferences,
    effectiveAt: Long,
    values: Map<String, String>
) {
    // If the stored text does not parse, the new entry is written into an empty array.
    val array = runCatching { JSONArray(prefs.getString(CONTRACT_CONDITIONS_HISTORY_KEY, null) ?: "[]") }
        .getOrDefault(JSONArray())
    val valuesJson = JSONObject()
    values.forEach { (key, value) -> valuesJson.put(key, value) }
    // Entries are appended unsorted; readers choose by effectiveAt, not position.
    array.put(
        JSONObject()
            .put("effectiveAt", effectiveAt)
            .put("values", valuesJson)
    )
    prefs.edit().putString(CONTRACT_CONDITIONS_HISTORY_KEY, array.toString()).apply()
}
