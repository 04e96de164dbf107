// Stand-in for the Google Places SDK client and its requests (com.google.android.libraries.places.api.net).
// There is no Places server here: autocomplete gives the typed text back as its only prediction, and
// fetchPlace can't geocode, so it fails unless the place text itself holds "lat,lng".
package com.google.android.libraries.places.api.net

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place

class PlacesClient internal constructor() {
    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        val text = request.query.orEmpty().trim()
        val predictions = if (text.isBlank()) emptyList() else listOf(AutocompletePrediction(placeId = text, fullText = text))
        // The task is already complete when returned, whereas the SDK's tasks finish later, after
        // the server answers.
        return Tasks.forResult(FindAutocompletePredictionsResponse(predictions))
    }

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        // The placeId is searched for the first "lat,lng" pair; in the SDK it is an opaque ID
        // resolved by the server, and the address given back here is that same text.
        val match = LAT_LNG.find(request.placeId)
        val lat = match?.groupValues?.get(1)?.toDoubleOrNull()
        val lng = match?.groupValues?.get(2)?.toDoubleOrNull()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, "NOT_FOUND: no coordinates for ${request.placeId}")))
        }
        val fields = request.placeFields
        return Tasks.forResult(
            FetchPlaceResponse(
                Place(
                    address = request.placeId.takeIf { Place.Field.ADDRESS in fields },
                    latLng = LatLng(lat, lng).takeIf { Place.Field.LAT_LNG in fields }
                )
            )
        )
    }

    private companion object {
        val LAT_LNG = Regex("""(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)""")
    }
}

class FindAutocompletePredictionsRequest private constructor(
    val query: String?,
    val sessionToken: AutocompleteSessionToken?
) {
    class Builder internal constructor() {
        private var query: String? = null
        private var sessionToken: AutocompleteSessionToken? = null
        fun setQuery(query: String?): Builder = apply { this.query = query }
        fun setSessionToken(sessionToken: AutocompleteSessionToken?): Builder = apply { this.sessionToken = sessionToken }
        fun build(): FindAutocompletePredictionsRequest = FindAutocompletePredictionsRequest(query, sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class FindAutocompletePredictionsResponse internal constructor(
    val autocompletePredictions: List<AutocompletePrediction>
)

class FetchPlaceRequest private constructor(
    val placeId: String,
    val placeFields: List<Place.Field>,
    val sessionToken: AutocompleteSessionToken?
) {
    class Builder internal constructor(private val placeId: String, private val placeFields: List<Place.Field>) {
        private var sessionToken: AutocompleteSessionToken? = null
        fun setSessionToken(sessionToken: AutocompleteSessionToken?): Builder = apply { this.sessionToken = sessionToken }
        fun build(): FetchPlaceRequest = FetchPlaceRequest(placeId, placeFields, sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder(placeId: String, placeFields: List<Place.Field>): Builder = Builder(placeId, placeFields)
    }
}

class FetchPlaceResponse internal constructor(val place: Place)
