/*
 * Shared message types, and the aggregate path: AggregateRunner reads the query's documents once
 * and lets each entry compute its value from that same list.
 */
package app.messaging

import app.firestore.Source
import app.model.DocumentEntry
import app.queries.Query

fun interface ResultCallback {
    fun reply(reply: Any?)
}

open class CacheConfig

class MemoryCacheConfig : CacheConfig()

class PluginRequest(val cacheConfig: CacheConfig?, val useMemory: Boolean)

/**
 * These are the same seventeen names, in the same order, as gRPC's Status.Code, so
 * TaskUtils.fromStatus finds each one by name.
 */
enum class ExceptionCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
    RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
    UNAUTHENTICATED
}

class FirestoreFailure(message: String?, val code: ExceptionCode, cause: Throwable? = null) : Exception(message, cause)

object FieldPathParser {
    /**
     * Splits on every dot, so "at.city" gives ["at", "city"] and reaches a nested map key.
     */
    fun parse(path: String?) = path!!.split('.')
}

open class AggregateEntry(val field: List<String>?, val operator: String) {
    /** Count counts documents; sum and average take the numbers at the field, skipping the rest. */
    fun compute(documents: List<DocumentEntry>): Any? {
        // With n as 1, 2.5 and "x", the numbers are 1.0 and 2.5, giving a sum of 3.5 and an
        // average of 1.75, while count still sees three documents.
        val numbers = documents.mapNotNull { entry -> field?.let { (entry.get(it) as? Number)?.toDouble() } }
        // Any operator other than count or sum averages; an empty sum is 0.0 and an empty average
        // is null.
        return when (operator) {
            "count" -> documents.size.toLong()
            "sum" -> numbers.sum()
            else -> if (numbers.isEmpty()) null else numbers.average()
        }
    }
}

/**
 * The operator string, not the subclass, picks the computation.
 */
class CountField(field: List<String>?, operator: String) : AggregateEntry(field, operator)

class SumField(field: List<String>?, operator: String) : AggregateEntry(field, operator)

class AverageField(field: List<String>?, operator: String) : AggregateEntry(field, operator)

class AggregateList : ArrayList<AggregateEntry>()

class AggregateRunner(val query: Query, val fields: AggregateList) {
    fun run(source: Source): List<Any?> {
        val documents = query.get(source)
        return fields.map { it.compute(documents) }
    }
}
