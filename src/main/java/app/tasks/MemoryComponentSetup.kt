/*
 * Serves one client's reads and writes over a document map that others may share, locking on that
 * map. The cached set of paths read or written decides what a CACHE read sees, and the network
 * flag makes SERVER reads fail.
 */
package app.tasks

import android.util.Log
import app.firestore.DocumentRequest
import app.firestore.Source
import app.messaging.ExceptionCode
import app.messaging.FirestoreFailure
import app.messaging.PluginRequest
import app.model.DocumentEntry
import app.queries.Query
import org.json.JSONArray

/** A Firestore client; its documents are its database's, in the backend stand-in. */
open class MemoryComponentSetup(val settings: PluginRequest?) {
    /**
     * Must be set before any call; write clears and refills this same instance rather than
     * replacing it, so other holders see each commit.
     */
    lateinit var documents: MutableMap<String, Map<String, Any?>>
    var networkEnabled = true
    val cached = HashSet<String>()
    val namedQueries = HashMap<String, Query>()
    var indexes: JSONArray? = null

    fun get(path: String, source: Source?): DocumentEntry = synchronized(documents) {
        check(source)
        // A path never read or written gives an entry marked unknown, without a lookup.
        if (source == Source.CACHE && path !in cached) return DocumentEntry(path, null, false)
        DocumentEntry(path, documents[path]).also { seen("read", path) }
    }

    fun read(source: Source?): List<DocumentEntry> = synchronized(documents) {
        check(source)
        // Every allowed document is returned and marked seen, so a query scan caches the whole
        // database, not only its matches.
        documents.filterKeys { source != Source.CACHE || it in cached }
            .map { DocumentEntry(it.key, it.value).also { entry -> seen("read", entry.path) } }
    }

    /** Applies `[kind, DocumentRequest]` writes (set, update or delete): all of them, or none. */
    fun write(writes: List<*>) = synchronized(documents) {
        // Writes go to a copy first, so a throwing write leaves the live map untouched, and later
        // writes see earlier ones: a set then an update of one path works.
        val staged = HashMap(documents)
        val requests = writes.map { write ->
            val (kind, request) = write as List<*>
            request as DocumentRequest
            val old = staged[request.path]
            when (kind) {
                "delete" -> staged.remove(request.path)
                "update" -> staged[request.path] = (old
                    ?: throw FirestoreFailure("No document to update: ${request.path}", ExceptionCode.NOT_FOUND)) + request.data!!
                else -> staged[request.path] = if (request.merge == true && old != null) old + request.data!! else request.data!!
            }
            request
        }
        documents.clear()
        documents.putAll(staged)
        requests.forEach { seen("write", it.path) }
    }

    fun clearPersistence() = synchronized(documents) {
        // Documents stay and only seen paths and named queries go, so CACHE reads then report
        // unknown.
        cached.clear()
        namedQueries.clear()
    }

    /** Writes are applied under the documents' lock, so none is pending once it is free. */
    fun waitForPendingWrites() = synchronized(documents) {}

    private fun check(source: Source?) {
        // Only SERVER is refused; SERVER_AND_CACHE, CACHE and null still read.
        if (source == Source.SERVER && !networkEnabled) {
            throw FirestoreFailure("Failed to reach the server: the network is disabled.", ExceptionCode.UNAVAILABLE)
        }
    }

    private fun seen(action: String, path: String) {
        cached += path
        if (loggingEnabled) Log.d("Firestore", "$action $path")
    }

    companion object {
        var loggingEnabled = false
    }
}

class PersistentComponentSetup(settings: PluginRequest?) : MemoryComponentSetup(settings) {
    var autoIndexCreation = false
}
