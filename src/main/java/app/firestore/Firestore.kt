/*
 * Declares the values that messages carry and keeps one client per database name.
 * FirestoreInstances builds a client through ChannelHandler(1) on first use and hands back that
 * same client until terminate removes it, locking both calls on the registry. TransactionTask runs
 * a query on that client and replies with the matching documents.
 */
package app.firestore

import app.callbacks.ReplyWrapper
import app.components.ComponentScope
import app.messaging.ChannelHandler
import app.messaging.PluginRequest
import app.queries.Query
import app.tasks.MemoryComponentSetup

enum class Source { SERVER_AND_CACHE, SERVER, CACHE }

enum class AggregateType { COUNT, SUM, AVERAGE }

class FirestoreHandle(val appName: String, val databaseURL: String, val settings: PluginRequest?) {
    /**
     * The registry key: appName "app" and databaseURL "db" give "app/db".
     */
    val name get() = "$appName/$databaseURL"
}

class DocumentRequest(
    val path: String,
    val data: Map<String, Any?>? = null,
    val merge: Boolean? = null,
    val source: Source? = null
)

class ListenerOptions(val source: Source?)

class OrderDescriptor(val type: AggregateType, val path: String? = null)

class QueryParameters(
    val filters: Map<String, Any?>? = null,
    val orderBy: String? = null,
    val descending: Boolean = false,
    val limit: Int? = null
)

object FirestoreInstances {
    private val clients = HashMap<String, MemoryComponentSetup>()

    @Synchronized
    fun fromHandle(handle: FirestoreHandle?): MemoryComponentSetup = clients.getOrPut(handle!!.name) {
        ChannelHandler(1).getComponents(ComponentScope(handle.name, handle.settings)) as MemoryComponentSetup
    }

    @Synchronized
    fun terminate(handle: FirestoreHandle?) = clients.remove(handle!!.name)
}

class TransactionTask(
    val options: ListenerOptions?,
    val handle: FirestoreHandle?,
    val path: String?,
    val isCollectionGroup: Boolean?,
    val parameters: QueryParameters?,
    val reply: ReplyWrapper
) : Runnable {
    override fun run() = reply.answer {
        Query.create(FirestoreInstances.fromHandle(handle), path, isCollectionGroup, parameters).get(options?.source)
    }
}
