/*
 * Lookup tables for enums that travel as ordinals.
 */
package app.enums

import app.firestore.Source

enum class IndexRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

/** The values of the enums that messages send as ordinals: 1 the aggregate sources, 3 the index requests. */
object EnumOrdinals {
    /**
     * Any kind other than 1 gives IndexRequest, where ordinal 0 enables auto-creation, 1 disables
     * it and 2 deletes all indexes.
     */
    fun values(kind: Int): Array<out Enum<*>> = if (kind == 1) arrayOf(Source.SERVER) else IndexRequest.values()

    fun ordinal(value: Enum<*>) = value.ordinal
}
