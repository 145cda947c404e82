/*
 * Sends every Firestore command through the channel registration, as the engine would, and checks
 * the reply lists. Each test instance uses its own random database URL, so documents written by
 * other tests do not show.
 */
package app.messaging

import app.firestore.*
import app.firestore.AggregateType.*
import app.model.DocumentEntry
import app.queries.Query
import app.tasks.PersistentComponentSetup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

/** Sends one message through the registration, as the engine does, and waits for its answer. */
fun call(method: String, vararg args: Any?): List<*> {
    // The callback may fire on another thread, so the future brings the answer back; get fails
    // with TimeoutException after five seconds.
    val answer = CompletableFuture<Any?>()
    // A name with no dot is a Firestore method and gets its channel prefix.
    val channel = if ('.' in method) method
    else "dev.flutter.pigeon.cloud_firestore_platform_interface.FirebaseFirestoreHostApi.$method"
    ChannelRegistration.handlers[channel]!!.onMethodCall(arrayListOf(*args), ResultCallback { answer.complete(it) })
    return answer.get(5, SECONDS) as List<*>
}

@RunWith(RobolectricTestRunner::class)
class FirestoreTest {
    private val handle = FirestoreHandle("app", UUID.randomUUID().toString(), PluginRequest(null, true))
    private val ok = listOf(null)
    /**
     * A getter, so it fetches the client again after terminate has replaced it.
     */
    private val client get() = FirestoreInstances.fromHandle(handle)

    private fun set(path: String, data: Map<String, Any?>, merge: Boolean? = null) =
        call("documentReferenceSet", handle, DocumentRequest(path, data, merge))

    private fun get(path: String, source: Source? = null) =
        call("documentReferenceGet", handle, DocumentRequest(path, source = source))

    private fun data(path: String) = (get(path)[0] as DocumentEntry).data

    /**
     * Error replies are matched as text, because the failure's message shows in its printed form.
     */
    private fun assertError(message: String, answer: List<*>) = assertTrue("$answer", "$answer".contains(message))

    @Test
    fun `set merges or replaces`() {
        // Merging {b: 3} onto {a: 1, b: 2} gives {a: 1, b: 3}; the plain set then replaces
        // everything with {c: 4}.
        assertEquals(ok, set("a/1", mapOf("a" to 1, "b" to 2)))
        set("a/1", mapOf("b" to 3), merge = true)
        assertEquals(mapOf("a" to 1, "b" to 3), data("a/1"))
        set("a/1", mapOf("c" to 4))
        assertEquals(mapOf("c" to 4), data("a/1"))
    }

    @Test
    fun `update needs an existing document`() {
        val update = DocumentRequest("a/1", mapOf("b" to 2))
        assertError("No document to update", call("documentReferenceUpdate", handle, update))
        // The failed update left nothing behind, so the get still finds null.
        assertNull(data("a/1"))
        set("a/1", mapOf("a" to 1))
        assertEquals(ok, call("documentReferenceUpdate", handle, update))
        assertEquals(mapOf("a" to 1, "b" to 2), data("a/1"))
    }

    @Test
    fun `get from the cache tells found, deleted and unknown`() {
        set("a/1", mapOf("a" to 1))
        assertEquals(listOf(DocumentEntry("a/1", mapOf("a" to 1))), get("a/1", Source.CACHE))
        assertEquals(ok, call("documentReferenceDelete", handle, DocumentRequest("a/1")))
        // a/1 stays seen after its delete, so the cache reports it as deleted, with null; a/2 was
        // never seen, so it is an error.
        assertEquals(ok, get("a/1", Source.CACHE))
        assertError("Failed to get document from cache", get("a/2", Source.CACHE))
    }

    @Test
    fun `a batch applies all writes or none`() {
        val set = listOf("set", DocumentRequest("a/1", mapOf("a" to 1)))
        // The update of a/2 fails, so the set of a/1 in that batch is dropped too; in the second
        // batch, the update sees the staged set.
        assertError("No document to update", call("writeBatchCommit", handle, listOf(set, listOf("update", DocumentRequest("a/2", mapOf())))))
        assertNull(data("a/1"))
        assertEquals(ok, call("writeBatchCommit", handle, listOf(set, listOf("update", DocumentRequest("a/1", mapOf("b" to 2))))))
        assertEquals(mapOf("a" to 1, "b" to 2), data("a/1"))
    }

    @Test
    fun `the network flag guards server reads`() {
        set("a/1", mapOf("a" to 1))
        call("disableNetwork", handle)
        // Only SERVER reads are refused while the network is off; the default source still reads.
        assertError("network is disabled", get("a/1", Source.SERVER))
        assertEquals(mapOf("a" to 1), data("a/1"))
        assertEquals(ok, call("enableNetwork", handle))
        assertNotNull(data("a/1"))
    }

    @Test
    fun `clear persistence forgets the cache but not the documents`() {
        set("a/1", mapOf("a" to 1))
        assertEquals(ok, call("clearPersistence", handle))
        assertError("Failed to get document from cache", get("a/1", Source.CACHE))
        assertNotNull(data("a/1"))
    }

    @Test
    fun `terminate drops the client and keeps the documents`() {
        set("a/1", mapOf("a" to 1))
        call("disableNetwork", handle)
        val old = client
        assertEquals(ok, call("terminate", handle))
        // The new client starts with the network on, and the documents, kept per database name,
        // survive.
        assertNotSame(old, client)
        assertEquals(ok, call("waitForPendingWrites", handle))
        assertNotNull((get("a/1", Source.SERVER)[0] as DocumentEntry).data)
    }

    @Test
    fun `index configuration and the persistent cache's index manager`() {
        val persistent = FirestoreHandle("app", handle.databaseURL + "p", PluginRequest(null, false))
        val manager = FirestoreInstances.fromHandle(persistent) as PersistentComponentSetup
        // Each request goes to both clients, but only the persistent one changes, so its indexes
        // end null while the memory client keeps one entry.
        for (h in listOf(persistent, handle)) {
            assertEquals(ok, call("setIndexConfiguration", h, """{"indexes":[{"collectionGroup":"a"}]}"""))
            call("persistenceCacheIndexManagerRequest", h, 0)
            assertTrue(manager.autoIndexCreation)
            call("persistenceCacheIndexManagerRequest", h, 2)
        }
        assertEquals(1, client.indexes!!.length())
        assertNull(manager.indexes)
        call("persistenceCacheIndexManagerRequest", persistent, 1)
        assertFalse(manager.autoIndexCreation)
        assertEquals("JSONException", call("setIndexConfiguration", handle, "{")[0])
    }

    @Test
    fun `logging shows reads and writes while enabled`() {
        // The flag is shared by all clients, so only the write made while it was on is logged.
        assertEquals(ok, call("setLoggingEnabled", true))
        set("a/1", mapOf("a" to 1))
        call("setLoggingEnabled", false)
        set("a/2", mapOf("a" to 1))
        assertEquals(listOf("write a/1"), ShadowLog.getLogsForTag("Firestore").map { it.msg })
    }

    @Test
    fun `a query filters, orders and limits a collection or group`() {
        for ((path, age) in listOf("u/a" to 30, "u/b" to 20, "u/e" to 25, "g/1/u/d" to 50)) set(path, mapOf("age" to age, "at" to mapOf("city" to "x")))
        set("u/c", mapOf("age" to 40, "at" to mapOf("city" to "y")))
        val query = QueryParameters(mapOf("at.city" to "x"), "age", descending = true, limit = 2)
        // City x leaves u/a 30, u/b 20 and u/e 25; sorting descending by age and limiting to two
        // gives u/a then u/e.
        val answer = call("queryGet", handle, "u", false, query, ListenerOptions(null))[0] as List<*>
        assertEquals(listOf("u/a", "u/e"), answer.map { (it as DocumentEntry).path })
        // As a group, u also takes in g/1/u/d, so four documents match city x.
        assertEquals(4, (call("queryGet", handle, "u", true, QueryParameters(mapOf("at.city" to "x")), null)[0] as List<*>).size)
    }

    @Test
    fun `aggregates count, sum and average the numbers`() {
        set("i/a", mapOf("n" to 1))
        set("i/b", mapOf("n" to 2.5))
        set("i/c", mapOf("n" to "x"))
        val descriptors = listOf(OrderDescriptor(COUNT), OrderDescriptor(SUM, "n"), OrderDescriptor(AVERAGE, "n"), OrderDescriptor(AVERAGE, "z"))
        // Count is 3, sum is 1 + 2.5 = 3.5 and average is 3.5 / 2 = 1.75, since "x" is skipped;
        // field z has no numbers, so its average is null.
        val values = listOf(listOf(COUNT, null, 3L), listOf(SUM, "n", 3.5), listOf(AVERAGE, "n", 1.75), listOf(AVERAGE, "z", null))
        assertEquals(listOf(values), call("aggregateQuery", handle, "i", null, 0, descriptors, false))
        call("disableNetwork", handle)
        // This call fails once the network is off, so the aggregate reads from SERVER, the only
        // source that check refuses.
        assertError("network is disabled", call("aggregateQuery", handle, "i", null, 0, descriptors, false))
    }

    @Test
    fun `a named query runs by name`() {
        set("a/1", mapOf("a" to 1))
        client.namedQueries["all"] = Query.create(client, "a", false, null)
        assertEquals(listOf(listOf(DocumentEntry("a/1", mapOf("a" to 1)))), call("namedQueryGet", handle, "all", null))
        assertError("Named query nope was not found", call("namedQueryGet", handle, "nope", null))
    }
}
