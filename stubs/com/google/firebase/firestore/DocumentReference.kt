// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory
// store in FirebaseFirestore.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(val firestore: FirebaseFirestore, val path: String) {

    val id: String
        get() = path.substringAfterLast('/')

    val parent: CollectionReference
        get() = CollectionReference(firestore, path.substringBeforeLast('/'))

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /**
     * source is ignored: every read comes from the in-memory store, whereas the SDK may answer
     * from its cache or the server.
     */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = firestore.commit(listOf(path to setWrite(data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.commit(listOf(path to setWrite(data, options)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(path to updateWrite(path, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(updatePairs(field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = firestore.commit(listOf(path to deleteWrite))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ snapshot() }, { it.data }, listener)

    private fun snapshot(): DocumentSnapshot = DocumentSnapshot(this, firestore.read(path))

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
