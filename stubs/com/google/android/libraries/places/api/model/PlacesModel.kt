// Stand-in for the Google Places SDK model types (com.google.android.libraries.places.api.model):
// only the members the app reads.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.style.CharacterStyle
import com.google.android.gms.maps.model.LatLng
import java.util.UUID

class AutocompleteSessionToken private constructor(private val id: String) {
    override fun toString(): String = id

    companion object {
        @JvmStatic
        fun newInstance(): AutocompleteSessionToken = AutocompleteSessionToken(UUID.randomUUID().toString())
    }
}

class AutocompletePrediction internal constructor(
    val placeId: String,
    private val fullText: String
) {
    /**
     * matchStyle is ignored here; the Places SDK applies it to the matched substrings.
     */
    fun getFullText(matchStyle: CharacterStyle?): SpannableString = SpannableString(fullText)
}

class Place internal constructor(
    val address: String?,
    val latLng: LatLng?
) {
    enum class Field { ADDRESS, LAT_LNG }
}
