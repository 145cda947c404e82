/*
 * Runs document commands and named queries on the handle's client; every write reaches the client
 * as a batch.
 */
package app.tasks

import app.callbacks.ReplyWrapper
import app.firestore.DocumentRequest
import app.firestore.FirestoreHandle
import app.firestore.FirestoreInstances
import app.firestore.ListenerOptions
import app.firestore.Source
import app.messaging.ChannelHandler
import app.messaging.ExceptionCode
import app.messaging.FirestoreFailure
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.Executor

/** Mode 8 sets the index configuration, 9 deletes, 10 sets, 11 gets, 12 commits a batch, 13 updates. */
class CallbackTask(val first: Any?, val second: Any?, val reply: ReplyWrapper, val mode: Int) : Runnable {
    override fun run() = reply.answer {
        // In mode 11, first is the request and second is the handle; in the other modes, first is
        // the handle.
        if (mode == 11) {
            val request = first as DocumentRequest
            val entry = FirestoreInstances.fromHandle(second as FirestoreHandle?).get(request.path, request.source)
            if (request.source != Source.CACHE) return@answer entry
            // The inline executor runs the continuation on the already finished task at once, so
            // its outcome is known by the next line.
            val task = Tasks.forResult<Any?>(entry).continueWith(Executor { it.run() }, ChannelHandler(3))
            return@answer if (task.isSuccessful) task.result else throw task.exception!!
        }
        val client = FirestoreInstances.fromHandle(first as FirestoreHandle?)
        // A single write becomes a one-item batch: mode 9 means delete, 13 means update, and any
        // other mode, such as 10, means set.
        when (mode) {
            // optJSONArray gives null when there is no indexes key; malformed JSON throws
            // JSONException, which is replied.
            8 -> client.indexes = JSONObject(second as String).optJSONArray("indexes")
            12 -> client.write(second as List<*>)
            else -> client.write(listOf(listOf(mapOf(9 to "delete", 13 to "update")[mode] ?: "set", second)))
        }
        null
    }
}

/** Mode 2 runs the client's named query. */
class QueryTask(
    val handle: FirestoreHandle?,
    val name: String?,
    val reply: ReplyWrapper,
    val options: ListenerOptions?,
    val mode: Int
) : Runnable {
    override fun run() = reply.answer {
        // A null or unknown name finds nothing, and clearPersistence empties the map, so both
        // reply NOT_FOUND.
        val query = FirestoreInstances.fromHandle(handle).namedQueries[name]
            ?: throw FirestoreFailure("Named query $name was not found.", ExceptionCode.NOT_FOUND)
        query.get(options?.source)
    }
}
