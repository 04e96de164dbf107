// Stand-in for Cloud Firestore's snapshot listener types (EventListener, ListenerRegistration).
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
