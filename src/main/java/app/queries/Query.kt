/*
 * Reads a client's documents and keeps those of one collection, or of every collection whose last
 * segment matches, that pass all equality filters; then it sorts and limits them.
 */
package app.queries

import app.firestore.QueryParameters
import app.firestore.Source
import app.messaging.FieldPathParser
import app.model.DocumentEntry
import app.tasks.MemoryComponentSetup

class Query(
    val client: MemoryComponentSetup,
    val path: String,
    val isCollectionGroup: Boolean,
    val parameters: QueryParameters?
) {
    fun get(source: Source?): List<DocumentEntry> {
        val filters = parameters?.filters.orEmpty().mapKeys { FieldPathParser.parse(it.key) }
        var documents = client.read(source).filter { entry ->
            val collection = entry.path.substringBeforeLast('/')
            (if (isCollectionGroup) collection.substringAfterLast('/') == path else collection == path) &&
                filters.all { entry.get(it.key) == it.value }
        }
        parameters?.orderBy?.let { FieldPathParser.parse(it) }?.let { field ->
            val order = compareBy<DocumentEntry> { entry ->
                entry.get(field).let { if (it is Number) it.toDouble() else it as Comparable<*>? }
            }
            documents = documents.sortedWith(if (parameters.descending) order.reversed() else order)
        }
        return parameters?.limit?.let { documents.take(it) } ?: documents
    }

    companion object {
        fun create(client: MemoryComponentSetup, path: String?, isCollectionGroup: Boolean?, parameters: QueryParameters?) =
            Query(client, path!!, isCollectionGroup == true, parameters)
    }
}
