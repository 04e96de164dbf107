/*
 * Matches typed activity text against the catalog. resolveEconomicActivity returns a catalog
 * entry, null, or a new user entry, and bestMatchFor picks the closest catalog entry. Both use
 * matchesQuery for partial hits and prefer earlier list entries.
 */
package com.example.solarapp.data

fun resolveEconomicActivity(
    input: String,
    selectedId: String,
    options: List<EconomicActivity> = EconomicActivityCatalog.activities
): EconomicActivity? {
    val cleanInput = input.trim()
    if (cleanInput.isBlank()) return null

    // An entry matching both the selected id and the name wins over an earlier entry with the same
    // name.
    options.firstOrNull { it.id == selectedId && it.name.equals(cleanInput, ignoreCase = true) }?.let {
        return it
    }

    options.firstOrNull { it.name.equals(cleanInput, ignoreCase = true) }?.let {
        return it
    }

    // Partial matches exist: let the user pick one instead of creating a custom entry
    if (options.any { it.matchesQuery(cleanInput) }) {
        return null
    }

    // Example: "Planta Solar-2" becomes key "PLANTASOLAR2", so the id is "custom_plantasolar2".
    return EconomicActivity(
        id = "custom_${cleanInput.toSegmentKey().lowercase()}",
        name = cleanInput,
        source = "usuario"
    )
}

fun List<EconomicActivity>.bestMatchFor(value: String): EconomicActivity? {
    val query = value.trim()
    if (query.isBlank()) {
        return null
    }

    return firstOrNull { it.name.equals(query, ignoreCase = true) }
        ?: firstOrNull { activity -> activity.aliases.any { it.equals(query, ignoreCase = true) } }
        ?: firstOrNull { it.matchesQuery(query) }
}

fun EconomicActivity.matchesQuery(query: String): Boolean {
    // A blank query matches every entry, so an empty filter keeps the whole list.
    if (query.isBlank()) {
        return true
    }

    return name.contains(query, ignoreCase = true) ||
        aliases.any { it.contains(query, ignoreCase = true) }
}

/**
 * Only ASCII letters and digits survive, so a letter such as Ñ is dropped: "año" gives "AO".
 */
fun String.toSegmentKey(): String =
    uppercase()
        .replace(".", "")
        .replace("-", "")
        .replace(Regex("[^A-Z0-9]"), "")
