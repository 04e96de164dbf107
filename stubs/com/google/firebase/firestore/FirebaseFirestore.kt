// Stand-in for Cloud Firestore: documents kept in memory (path -> fields), answered by real queries,
// with snapshot listeners notified on the main looper after every write that changes what they see.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    private val documents = TreeMap<String, Map<String, Any?>>()
    private val watchers = mutableListOf<() -> Unit>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun document(documentPath: String): DocumentReference = DocumentReference(this, documentPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = documents[path]

    internal fun children(collectionPath: String): List<QueryDocumentSnapshot> =
        documents.entries
            .filter { it.key.substringBeforeLast('/') == collectionPath }
            .map { QueryDocumentSnapshot(DocumentReference(this, it.key), it.value) }

    /** Applies the writes together (a batch): if one fails, none is stored. */
    internal fun commit(writes: List<Pair<String, DocumentWrite>>): Task<Void> {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for ((path, write) in writes) {
            val current = if (staged.containsKey(path)) staged[path] else documents[path]
            staged[path] = try {
                write(current)
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
        }
        staged.forEach { (path, fields) -> if (fields == null) documents.remove(path) else documents[path] = fields }
        watchers.toList().forEach { it() }
        // Completes at once, unlike the SDK, whose write tasks finish when the server acknowledges
        // them.
        return Tasks.forResult(null)
    }

    /** Delivers [snapshot] now and again whenever its [content] changes, on the main looper. */
    internal fun <T> listen(snapshot: () -> T, content: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        var active = true
        var delivered: Any? = Missing
        val refresh = {
            val value = snapshot()
            val now = content(value)
            if (now != delivered) {
                delivered = now
                Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(value, null) }
            }
        }
        watchers.add(refresh)
        refresh()
        return ListenerRegistration {
            active = false
            watchers.remove(refresh)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

internal typealias DocumentWrite = (Map<String, Any?>?) -> Map<String, Any?>?

internal object Missing

/**
 * Data that is not a Map fails with a cast error here, where the SDK also accepts a plain object
 * and maps its properties to fields; FieldValue.delete() in a set without merge is dropped here,
 * where the SDK throws.
 */
@Suppress("UNCHECKED_CAST")
internal fun setWrite(data: Any, options: SetOptions?): DocumentWrite = { current ->
    if (options?.merge == true) merged(current.orEmpty(), data as Map<String, Any?>)
    else stored(data) as Map<String, Any?>
}

internal fun updateWrite(path: String, fields: Map<String, Any?>): DocumentWrite = { current ->
    if (current == null) {
        throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
    }
    fields.entries.fold(current) { doc, (field, value) -> withField(doc, field.split('.'), value) }
}

internal fun updatePairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> =
    (listOf(field, value) + more).chunked(2).associate { it[0] as String to it[1] }

internal val deleteWrite: DocumentWrite = { null }

internal fun lookup(fields: Map<String, Any?>?, field: String): Any? =
    field.split('.').fold<String, Any?>(fields) { value, key ->
        if (value is Map<*, *> && value.containsKey(key)) value[key] else Missing
    }

/** Values as Firestore keeps them: whole numbers as Long, decimals as Double, dates as Timestamp. */
internal fun stored(value: Any?): Any? = when (value) {
    FieldValue.ServerTimestamp -> Timestamp.now()
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.filter { it.value != FieldValue.Delete }.associate { it.key as String to stored(it.value) }
    is Iterable<*> -> value.map { stored(it) }
    is Array<*> -> value.map { stored(it) }
    else -> value
}

/** Firestore's ordering within one type; null when the two values are of types that don't compare. */
internal fun compareStored(a: Any?, b: Any?): Int? = when {
    a is Long && b is Long -> a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is String && b is String -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    a is Timestamp && b is Timestamp -> a.compareTo(b)
    else -> null
}

@Suppress("UNCHECKED_CAST")
private fun merged(current: Map<String, Any?>, fields: Map<String, Any?>): Map<String, Any?> {
    val result = LinkedHashMap(current)
    fields.forEach { (key, value) ->
        val existing = result[key]
        when {
            value == FieldValue.Delete -> result.remove(key)
            value is Map<*, *> && existing is Map<*, *> ->
                result[key] = merged(existing as Map<String, Any?>, value as Map<String, Any?>)
            else -> result[key] = stored(value)
        }
    }
    return result
}

@Suppress("UNCHECKED_CAST")
private fun withField(doc: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
    val result = LinkedHashMap(doc)
    val key = path.first()
    when {
        path.size > 1 -> result[key] = withField(result[key] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
        value == FieldValue.Delete -> result.remove(key)
        else -> result[key] = stored(value)
    }
    return result
}
