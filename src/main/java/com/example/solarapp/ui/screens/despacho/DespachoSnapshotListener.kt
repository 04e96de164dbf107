/*
 * Adapts a Firestore query listener to the dispatch screen by forwarding each snapshot or error to
 * handleDespachoSnapshot, together with the preferences, optional speech engine and state holders
 * that it updates.
 */
package com.example.solarapp.ui.screens.despacho

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class DespachoSnapshotListener(
    private val preferences: SharedPreferences,
    private val mainState: MutableState<DespachoMainState>,
    private val speech: TextToSpeech?,
    private val dispatchState: MutableState<DespachoOption?>,
    private val countState: MutableState<Int>,
    private val listState: MutableState<List<DespachoCompartido>>
) : EventListener<QuerySnapshot> {

    /**
     * Firestore can call this with a null value and a non-null error. Both are forwarded as they
     * are, leaving null handling to handleDespachoSnapshot.
     */
    override fun onEvent(
        value: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        handleDespachoSnapshot(
            preferences = preferences,
            mainState = mainState,
            speech = speech,
            dispatchState = dispatchState,
            countState = countState,
            listState = listState,
            value = value,
            error = error
        )
    }
}
