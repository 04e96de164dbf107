/*
 * Resolves a chosen address prediction into a full address and coordinates, setting the shared
 * loading and error state around the lookup and passing either the resolved detail or a fallback
 * to onSave.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.libraries.places.api.model.AutocompleteSessionToken

internal class AddressSelectionTask(
    private val context: Context,
    private val prediction: AddressPrediction,
    private val sessionToken: AutocompleteSessionToken,
    private val onSave: (String, String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val errorText: MutableState<String>
) {
    suspend fun run() {
        loading.value = true
        errorText.value = ""
        val detailResult = fetchPlaceAddressDetail(context, prediction.placeId, sessionToken)
        // Loading is cleared before branching, so the indicator stops whether the lookup succeeded
        // or failed.
        loading.value = false
        detailResult.getOrNull()?.let { detail ->
            onSave(detail.address, detail.latLng)
        } ?: run {
            detailResult.exceptionOrNull()?.let { error ->
                errorText.value = placesErrorMessage(error)
            }
            // On failure the prediction's own description is saved with empty coordinates, so
            // selection still completes without a location.
            onSave(prediction.description, "")
        }
    }
}
