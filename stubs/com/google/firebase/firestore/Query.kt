// Stand-in for Cloud Firestore's Query / CollectionReference: filters the in-memory documents of one
// collection; results come in document-id order, or by the range field first when there is one.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val rangeField: String? = null,
    private val limit: Long? = null
) {

    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = stored(value)
        return narrowed({ fields ->
            val actual = lookup(fields, field)
            actual !== Missing && (actual == expected || compareStored(actual, expected) == 0)
        }, rangeField)
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val bound = stored(value)
        return narrowed({ fields -> (compareStored(lookup(fields, field), bound) ?: -1) >= 0 }, field)
    }

    /**
     * Unlike Firestore, which throws on a limit below one, no check here; zero gives no documents.
     */
    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, rangeField, limit)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    /**
     * Source is ignored and the task is already complete, unlike Firestore's asynchronous read.
     */
    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ snapshot() }, { result -> result.map { it.reference.path to it.data } }, listener)

    private fun narrowed(filter: (Map<String, Any?>) -> Boolean, range: String?): Query =
        Query(firestore, collectionPath, filters + filter, range, limit)

    private fun snapshot(): QuerySnapshot {
        var matches = firestore.children(collectionPath).filter { doc -> filters.all { it(doc.data) } }
        if (rangeField != null) {
            matches = matches.sortedWith { a, b -> compareStored(a[rangeField], b[rangeField]) ?: 0 }
        }
        return QuerySnapshot(this, if (limit != null) matches.take(limit.toInt()) else matches)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {

    val id: String
        get() = path.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}
