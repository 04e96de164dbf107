// Stand-in for Cloud Firestore's QuerySnapshot: the in-memory documents that matched a query.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val query: Query,
    private val matches: List<QueryDocumentSnapshot>
) : Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = matches

    val isEmpty: Boolean
        get() = matches.isEmpty()

    fun size(): Int = matches.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = matches.iterator()
}
