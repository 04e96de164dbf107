/*
 * Mirrors the "solar_turno" SharedPreferences file of the signed-in Firebase user into a Firestore
 * subcollection under usuarios/{uid}, and restores it from there when the local file is empty.
 * Auth state changes drive prepareUser or stopCurrentUser. prepareUser either keeps existing local
 * data and pushes it up, or reads a manifest plus numbered chunk documents and writes them back
 * locally. After a successful preparation, a preference listener debounces edits through the
 * main-looper handler into backupNow, which encodes every preference, splits the entries into
 * weighted chunks and commits them with the manifest in one batch. The flags ready, restoring,
 * backupInFlight and backupPending stop restores and backups from overlapping, and waiting callers
 * sit in callbacks until finishPreparation answers them.
 */
package com.example.solarapp.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object SolarTurnoCloudSync {

    private const val PREFS_NAME = "solar_turno"

    private const val BACKUP_COLLECTION = "respaldoLocal"
    private const val MANIFEST_ID = "solar_turno_manifest"
    private const val CHUNK_PREFIX = "solar_turno_"

    // Límites de tamaño por documento y por fragmento de texto.
    private const val MAX_CHUNK_WEIGHT = 320_000
    /**
     * Measured in characters, so a 400,000-character string is stored as three parts of 180,000,
     * 180,000 and 40,000.
     */
    private const val MAX_STRING_PART = 180_000
    /**
     * Debounce delay: each preference change restarts it, so a burst of edits yields one backup.
     */
    private const val BACKUP_DELAY_MS = 1_500L

    /**
     * Scheduled backups run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Callers waiting on the current preparation; every finishPreparation answers and empties it.
     */
    private val callbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private var appContext: Context? = null
    private var activeUid: String? = null
    /**
     * ready is true only after a successful preparation for activeUid, and backups are skipped
     * while it is false.
     */
    private var ready = false
    /**
     * While a restore runs, later prepareUser calls only queue their callback.
     */
    private var restoring = false
    private var listenerRegistered = false
    /**
     * Set while restoreEntries writes, so restored values do not trigger a backup.
     */
    private var suppressPreferenceEvents = false
    /**
     * Records that a backup was requested while a commit was still running.
     */
    private var backupPending = false
    private var backupInFlight = false

    /**
     * Signing out stops syncing; signing in starts preparation with a no-op callback.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext

        FirebaseAuth.getInstance().addAuthStateListener { authState ->
            val currentUid = authState.currentUser?.uid
            if (currentUid == null) {
                stopCurrentUser()
            } else {
                prepareUser(currentUid) {}
            }
        }
    }

    /**
     * Answers false at once when nobody is signed in.
     */
    fun restoreCurrentUser(context: Context, onComplete: (Boolean) -> Unit) {
        appContext = context.applicationContext
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            onComplete(false)
            return
        }
        prepareUser(uid, onComplete)
    }

    /**
     * Resumes only if the coroutine is still active; cancelling does not stop the underlying
     * preparation.
     */
    suspend fun restoreCurrentUser(context: Context): Boolean =
        suspendCancellableCoroutine { continuation ->
            restoreCurrentUser(context) { success ->
                if (continuation.isActive) {
                    continuation.resume(success)
                }
            }
        }

    /**
     * Runs the debounced backup now instead of waiting; if a commit is in flight, backupNow only
     * marks it pending.
     */
    fun flush() {
        handler.removeCallbacks(backupRunnable)
        if (ready) {
            backupNow()
        }
    }

    @Synchronized
    private fun prepareUser(uid: String, callback: (Boolean) -> Unit) {
        // Switching users ends the previous user's preparation, answering its queued callbacks with
        // false.
        if (activeUid != uid) {
            unregisterPreferenceListener()
            activeUid = uid
            ready = false
            restoring = false
            finishPreparation(false)
        }

        if (ready) {
            callback(true)
            return
        }

        // The callback is queued before checking restoring, so concurrent callers join the running
        // restore and are all answered by one finishPreparation.
        callbacks.add(callback)
        if (restoring) return
        restoring = true

        val context = appContext
        // Neither initialize nor restoreCurrentUser has supplied a context yet.
        if (context == null) {
            finishPreparation(false)
            return
        }

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any local preference wins: the cloud copy is not read and is overwritten by an immediate
        // backup.
        if (preferences.all.isNotEmpty()) {
            finishPreparation(true)
            scheduleBackup(immediate = true)
            return
        }

        val backupCollection = FirebaseFirestore.getInstance()
            .collection("usuarios")
            .document(uid)
            .collection(BACKUP_COLLECTION)

        backupCollection
            .document(MANIFEST_ID)
            .get()
            .addOnSuccessListener { manifest ->
                // A read that answers after the user changed belongs to the previous user.
                if (activeUid != uid) return@addOnSuccessListener
                // No manifest means no backup exists yet, which counts as success with nothing
                // restored.
                if (!manifest.exists()) {
                    finishPreparation(true)
                    return@addOnSuccessListener
                }

                val chunkCount = (manifest.getLong("chunkCount") ?: 0L).toInt()
                if (chunkCount <= 0) {
                    finishPreparation(true)
                    return@addOnSuccessListener
                }

                // One slot per chunk index, so reads that finish out of order are rejoined in
                // chunk order.
                val loadedChunks = MutableList<List<Map<String, Any>>?>(chunkCount) { null }
                var pendingChunks = chunkCount
                var failed = false

                repeat(chunkCount) { index ->
                    backupCollection
                        .document(chunkDocumentId(index))
                        .get()
                        .addOnSuccessListener { chunk ->
                            if (activeUid != uid) return@addOnSuccessListener
                            @Suppress("UNCHECKED_CAST")
                            val entries = chunk.get("entries") as? List<Map<String, Any>> ?: emptyList()
                            loadedChunks[index] = entries
                            pendingChunks--

                            if (pendingChunks == 0 && !failed) {
                                restoreEntries(preferences, loadedChunks.filterNotNull().flatten())
                                finishPreparation(true)
                            }
                        }
                        .addOnFailureListener {
                            // The first failed read answers the callbacks with false; the failed
                            // flag keeps later successes from restoring.
                            if (!failed && activeUid == uid) {
                                failed = true
                                finishPreparation(false)
                            }
                        }
                }
            }
            .addOnFailureListener {
                if (activeUid == uid) finishPreparation(false)
            }
    }

    /**
     * Strings are gathered by part and joined at the end; other types are written directly,
     * unknown types are skipped, and missing values fall back to 0, false or empty.
     */
    private fun restoreEntries(preferences: SharedPreferences, entries: List<Map<String, Any>>) {
        val stringParts = linkedMapOf<String, MutableList<Pair<Int, String>>>()
        val editor = preferences.edit()
        suppressPreferenceEvents = true

        entries.forEach { entry ->
            val key = entry["key"] as? String ?: return@forEach
            when (entry["type"] as? String) {
                "string" -> {
                    val part = (entry["part"] as? Number)?.toInt() ?: 0
                    val value = entry["value"] as? String ?: ""
                    stringParts.getOrPut(key) { mutableListOf() }.add(part to value)
                }
                "stringSet" -> {
                    @Suppress("UNCHECKED_CAST")
                    val values = (entry["value"] as? List<String>)?.toSet() ?: emptySet()
                    editor.putStringSet(key, values)
                }
                "int" -> editor.putInt(key, (entry["value"] as? Number)?.toInt() ?: 0)
                "long" -> editor.putLong(key, (entry["value"] as? Number)?.toLong() ?: 0L)
                "boolean" -> editor.putBoolean(key, entry["value"] as? Boolean ?: false)
                "float" -> editor.putFloat(key, (entry["value"] as? Number)?.toFloat() ?: 0f)
            }
        }

        stringParts.forEach { (key, parts) ->
            val value = parts.sortedBy { it.first }.joinToString(separator = "") { it.second }
            editor.putString(key, value)
        }

        // El commit es síncrono: los datos quedan persistidos en SharedPreferences
        // antes de continuar.
        editor.commit()
        suppressPreferenceEvents = false
    }

    @Synchronized
    private fun finishPreparation(success: Boolean) {
        restoring = false
        // ready mirrors the outcome, so a failed preparation leaves backups disabled until
        // prepareUser succeeds again.
        ready = success
        if (success) {
            registerPreferenceListener()
        }

        // The list is copied and cleared before invoking, so each queued callback runs once.
        val notifyCallbacks = callbacks.toList()
        callbacks.clear()
        notifyCallbacks.forEach { it(success) }
    }

    private fun registerPreferenceListener() {
        // Guarded so that repeated successful preparations register the listener only once.
        if (listenerRegistered) return
        val context = appContext ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        listenerRegistered = true
    }

    private fun unregisterPreferenceListener() {
        val context = appContext
        if (listenerRegistered && context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener)
        }
        // Cleared even when there is no context to unregister from.
        listenerRegistered = false
    }

    @Synchronized
    private fun stopCurrentUser() {
        // A scheduled backup is cancelled; queued callbacks are answered with false by
        // finishPreparation.
        handler.removeCallbacks(backupRunnable)
        unregisterPreferenceListener()
        activeUid = null
        ready = false
        restoring = false
        backupPending = false
        finishPreparation(false)
    }

    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (!suppressPreferenceEvents && ready) {
            scheduleBackup()
        }
    }

    private val backupRunnable = Runnable {
        backupNow()
    }

    private fun scheduleBackup(immediate: Boolean = false) {
        // Removing first replaces any earlier scheduled run, so edits 1 s apart push the backup to
        // 1.5 s after the last one.
        handler.removeCallbacks(backupRunnable)
        handler.postDelayed(backupRunnable, if (immediate) 0L else BACKUP_DELAY_MS)
    }

    @Synchronized
    private fun backupNow() {
        val context = appContext ?: return
        val uid = activeUid ?: return
        if (!ready) return

        // One commit at a time; a request during a commit is replayed immediately after it
        // completes.
        if (backupInFlight) {
            backupPending = true
            return
        }

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Every backup sends a full snapshot of the file, not just the changed keys.
        val entries = encodePreferences(preferences.all)
        val chunks = splitIntoChunks(entries)
        val backupCollection = FirebaseFirestore.getInstance()
            .collection("usuarios")
            .document(uid)
            .collection(BACKUP_COLLECTION)

        // A single batch commits the chunks and the manifest together, so the manifest's
        // chunkCount matches the chunks written with it.
        val batch = FirebaseFirestore.getInstance().batch()
        chunks.forEachIndexed { index, chunkEntries ->
            batch.set(
                backupCollection.document(chunkDocumentId(index)),
                mapOf(
                    "index" to index,
                    "entries" to chunkEntries,
                    "updatedAt" to Timestamp.now()
                )
            )
        }

        batch.set(
            backupCollection.document(MANIFEST_ID),
            mapOf(
                "uid" to uid,
                "prefsName" to PREFS_NAME,
                "chunkCount" to chunks.size,
                "entryCount" to entries.size,
                "updatedAt" to Timestamp.now()
            )
        )

        backupInFlight = true
        // Runs on success and on failure alike, so a failed commit still releases backupInFlight.
        batch.commit().addOnCompleteListener {
            synchronized(this) {
                backupInFlight = false
                if (backupPending) {
                    backupPending = false
                    scheduleBackup(immediate = true)
                }
            }
        }
    }

    private fun encodePreferences(values: Map<String, *>): List<Map<String, Any>> {
        val entries = mutableListOf<Map<String, Any>>()

        // Sorting by key gives a stable order, and a string's parts stay next to each other.
        values.toSortedMap().forEach { (key, value) ->
            when (value) {
                is String -> {
                    // An empty string still yields one part, so restore recreates the key with "".
                    val parts = if (value.isEmpty()) listOf("") else value.chunked(MAX_STRING_PART)
                    parts.forEachIndexed { index, part ->
                        entries.add(
                            mapOf(
                                "key" to key,
                                "type" to "string",
                                "part" to index,
                                "parts" to parts.size,
                                "value" to part
                            )
                        )
                    }
                }
                is Boolean -> entries.add(mapOf("key" to key, "type" to "boolean", "value" to value))
                is Int -> entries.add(mapOf("key" to key, "type" to "int", "value" to value))
                is Long -> entries.add(mapOf("key" to key, "type" to "long", "value" to value))
                is Float -> entries.add(mapOf("key" to key, "type" to "float", "value" to value.toDouble()))
                is Set<*> -> entries.add(
                    mapOf(
                        "key" to key,
                        "type" to "stringSet",
                        "value" to value.filterIsInstance<String>()
                    )
                )
            }
        }

        return entries
    }

    private fun splitIntoChunks(entries: List<Map<String, Any>>): List<List<Map<String, Any>>> {
        // An empty file still yields one empty chunk, so the manifest's chunkCount is 1 and a
        // restore writes nothing.
        if (entries.isEmpty()) return listOf(emptyList())

        val chunks = mutableListOf<MutableList<Map<String, Any>>>()
        var currentChunk = mutableListOf<Map<String, Any>>()
        var currentWeight = 0

        entries.forEach { entry ->
            val weight = entry["key"].toString().length + entry["value"].toString().length + 128
            // The isNotEmpty check lets an entry heavier than the limit sit alone in its own
            // chunk.
            if (currentChunk.isNotEmpty() && currentWeight + weight > MAX_CHUNK_WEIGHT) {
                chunks.add(currentChunk)
                currentChunk = mutableListOf()
                currentWeight = 0
            }
            currentChunk.add(entry)
            currentWeight += weight
        }

        if (currentChunk.isNotEmpty()) {
            chunks.add(currentChunk)
        }

        return chunks
    }

    /**
     * Index 7 gives "solar_turno_0007"; indices above 9999 just get longer IDs.
     */
    private fun chunkDocumentId(index: Int): String = CHUNK_PREFIX + index.toString().padStart(4, '0')
}
