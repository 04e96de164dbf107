/*
 * Packages the dispatch form's state holders into a no-argument function object, so a click
 * handler can trigger runDespachoAction without capturing each field itself. The holders are
 * passed rather than their values, so runDespachoAction reads whatever the form contains at invoke
 * time and can write back into them.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Implementing () -> Unit lets an instance be passed anywhere a plain callback lambda is expected.
 */
class DespachoActionCallback(
    private val mainState: MutableState<DespachoMainState>,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val controller: NavHostController,
    private val fechaDespacho: MutableState<String>,
    private val cliente: MutableState<String>,
    private val origen: MutableState<String>,
    private val destino: MutableState<String>,
    private val tipoDocumento: MutableState<String>,
    private val numeroDocumento: MutableState<String>,
    private val fotoDocumento: MutableState<String>,
    private val asignacion: MutableState<String>,
    private val origenLatLng: MutableState<String?>,
    private val destinoLatLng: MutableState<String?>,
    private val despachoCompartidoId: MutableState<String?>
) : () -> Unit {

    /**
     * Each call forwards the same state objects unchanged, and any checks or side effects come
     * from runDespachoAction.
     */
    override fun invoke(): Unit {
        return runDespachoAction(
            mainState = mainState,
            context = context,
            preferences = preferences,
            controller = controller,
            fechaDespacho = fechaDespacho,
            cliente = cliente,
            origen = origen,
            destino = destino,
            tipoDocumento = tipoDocumento,
            numeroDocumento = numeroDocumento,
            fotoDocumento = fotoDocumento,
            asignacion = asignacion,
            origenLatLng = origenLatLng,
            destinoLatLng = destinoLatLng,
            despachoCompartidoId = despachoCompartidoId
        )
    }
}
