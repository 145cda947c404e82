/*
 * Changes only a persistent client's auto-creation flag or index list, then replies null.
 */
package app.queries

import app.callbacks.ReplyWrapper
import app.enums.IndexRequest
import app.firestore.FirestoreHandle
import app.firestore.FirestoreInstances
import app.tasks.PersistentComponentSetup

/** Mode 2 serves a request to the persistent cache's index manager; a memory client has none. */
class LimitTask(val handle: FirestoreHandle?, val request: Any?, val mode: Int, val reply: ReplyWrapper) : Runnable {
    override fun run() = reply.answer {
        val client = FirestoreInstances.fromHandle(handle)
        // The request is matched by equality, so it must already be an IndexRequest; any other
        // value, such as a bare ordinal, falls to else and clears the indexes.
        if (client is PersistentComponentSetup) when (request) {
            IndexRequest.ENABLE_INDEX_AUTO_CREATION -> client.autoIndexCreation = true
            IndexRequest.DISABLE_INDEX_AUTO_CREATION -> client.autoIndexCreation = false
            else -> client.indexes = null
        }
        null
    }
}
