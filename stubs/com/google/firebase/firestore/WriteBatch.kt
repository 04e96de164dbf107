// Stand-in for Cloud Firestore's WriteBatch: collects writes and applies them to the in-memory store
// together on commit().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = mutableListOf<Pair<String, DocumentWrite>>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(documentRef, setWrite(data, null))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch =
        add(documentRef, setWrite(data, options))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        add(documentRef, updateWrite(documentRef.path, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        update(documentRef, updatePairs(field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): WriteBatch = add(documentRef, deleteWrite)

    /**
     * Unlike Firestore, adding writes or committing again after commit() does not throw here.
     */
    fun commit(): Task<Void> = firestore.commit(writes.toList())

    private fun add(documentRef: DocumentReference, write: DocumentWrite): WriteBatch {
        writes.add(documentRef.path to write)
        return this
    }
}
