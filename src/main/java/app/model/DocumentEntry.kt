/*
 * Reads nested fields out of a snapshot's data.
 */
package app.model

/** A document snapshot; `known` is false for a path that the client's cache does not know. */
data class DocumentEntry(val path: String, val data: Map<String, Any?>?, val known: Boolean = true) {
    fun isFound() = data != null

    fun isMissing() = known && data == null

    /**
     * Walks one map per key: ["at", "city"] on {at: {city: x}} gives x, and a non-map on the way
     * gives null.
     */
    fun get(field: List<String>): Any? = field.fold(data as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }
}
