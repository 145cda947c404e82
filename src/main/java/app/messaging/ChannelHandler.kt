/*
 * Bundles several roles into one class whose behaviour is picked by the integer `type` fixed at
 * construction: it builds Firestore or Installations components, chooses a memory or persistent
 * cache setup for a plugin request, routes method-channel calls to background tasks, converts task
 * results inside continuations, and reports channel replies. Three of the methods (getComponents,
 * onMethodCall and then) branch on `type`. An instance therefore only does useful work in the
 * roles that have a branch for its code. Most method calls decode a positional argument list and
 * queue a task on the plugin's cached thread pool. The reply reaches the caller later through a
 * ReplyWrapper built around a fresh result list and the callback.
 */
package app.messaging

import android.os.Message
import android.util.Log
import app.aggregates.AggregateTask
import app.callbacks.ReplyWrapper
import app.channel.ListenerRegistrar
import app.channel.ServiceRegistrar
import app.components.ComponentProvider
import app.components.ComponentScope
import app.enums.EnumOrdinals
import app.firestore.DocumentRequest
import app.firestore.FirestoreHandle
import app.firestore.FirestoreInstances
import app.firestore.ListenerOptions
import app.firestore.OrderDescriptor
import app.firestore.QueryParameters
import app.firestore.TransactionTask
import app.helpers.ChannelUtils
import app.installations.TaskResult
import app.model.DocumentEntry
import app.pigeon.FlutterError
import app.queries.LimitTask
import app.queries.Query
import app.results.EventBus
import app.tasks.CallbackTask
import app.tasks.MemoryComponentSetup
import app.tasks.PersistentComponentSetup
import app.tasks.QueryTask
import app.util.MessageListener
import app.util.ResultListener
import app.util.TaskUtils
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirestoreRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import java.net.HttpURLConnection.HTTP_FORBIDDEN

/**
 * The only state is `type`; the same instance can serve as registrar, continuation and listener
 * without any call order between those roles.
 */
class ChannelHandler(val type: Int) :
    ResultListener,
    ComponentProvider,
    Continuation<Any?, Any?>,
    MessageListener,
    ServiceRegistrar,
    ListenerRegistrar {

    /**
     * The first argument is ignored, so this behaves exactly like the primary constructor with the
     * same type.
     */
    constructor(`object`: Any?, type: Int) : this(type)

    /**
     * Type 1 yields the Firestore registrar's components; every other value, including
     * unrecognised ones, falls through to the Installations registrar.
     */
    override fun getComponents(container: ComponentScope?): Any? {
        return when (type) {
            1 -> FirestoreRegistrar.create(container)
            else -> FirebaseInstallationsRegistrar.create(container)
        }
    }

    /**
     * A non-null value that is not a String throws ClassCastException here.
     */
    override fun onMessage(message: Any?) {
        // Only the cast to String is performed; the value is not used.
        message as String?
    }

    /**
     * The request must be a non-null PluginRequest, or the `!!` throws. A cache configuration
     * overrides the flag: a MemoryCacheConfig with useMemory false still gives the memory setup,
     * and any other non-null configuration gives the persistent one even when useMemory is true.
     */
    override fun apply(request: Any?): Any? {
        val settings = request as PluginRequest?
        val cacheConfig: CacheConfig? = settings!!.cacheConfig
        // Without a cache configuration the request's own flag decides.
        if (if (cacheConfig != null) cacheConfig is MemoryCacheConfig else settings.useMemory) {
            return MemoryComponentSetup(settings)
        }
        return PersistentComponentSetup(settings)
    }

    /**
     * Each call creates its own result list and hands it to the ReplyWrapper. For types 8 to 23
     * the method returns before the queued task replies. Argument decoding runs on the calling
     * thread, so a missing element or wrong type throws before anything is queued.
     */
    override fun onMethodCall(o: Any?, resultCallback: ResultCallback?) {
        val result = ArrayList<Any?>()
        when (type) {
            8 -> {
                // Index 0 is the instance handle and index 1 is a list of values passed as a whole
                // to the task.
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val values = list[1] as List<*>?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        firestoreHandle,
                        values,
                        ReplyWrapper(result, resultCallback, 17),
                        12
                    )
                )
            }
            9 -> {
                val list = o as ArrayList<*>
                // Expects three elements: handle, a name string and listener options.
                val firestoreHandle = list[0] as FirestoreHandle?
                val name = list[1] as String?
                val listenerOptions = list[2] as ListenerOptions?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    QueryTask(
                        firestoreHandle,
                        name,
                        ReplyWrapper(result, resultCallback, 19),
                        listenerOptions,
                        2
                    )
                )
            }
            10 -> {
                val list = o as ArrayList<*>
                // Index 1 must be an Int ordinal within EnumOrdinals.values(3); an out-of-range
                // value throws ArrayIndexOutOfBoundsException.
                val firestoreHandle = list[0] as FirestoreHandle?
                val source = EnumOrdinals.values(3)[list[1] as Int]
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    LimitTask(
                        firestoreHandle,
                        source,
                        2,
                        ReplyWrapper(result, resultCallback, 18)
                    )
                )
            }
            // Cases 11 through 15 read only the handle at index 0 and differ just in the ValueTask
            // code and the ReplyWrapper code; any further list elements are ignored.
            11 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    ValueTask(
                        22,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 20)
                    )
                )
            }
            12 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    ValueTask(
                        23,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 21)
                    )
                )
            }
            13 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    ValueTask(
                        26,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 22)
                    )
                )
            }
            14 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    ValueTask(
                        28,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 23)
                    )
                )
            }
            15 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    ValueTask(
                        27,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 24)
                    )
                )
            }
            // Index 1 is a document id string, which may be null.
            16 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val documentId = list[1] as String?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        firestoreHandle,
                        documentId,
                        ReplyWrapper(result, resultCallback, 25),
                        8
                    )
                )
            }
            // Takes no handle: the Boolean at index 0 goes straight to the ValueTask.
            17 -> FlutterFirebasePlugin.cachedThreadPool.execute(
                ValueTask(
                    24,
                    (o as ArrayList<*>)[0] as Boolean?,
                    ReplyWrapper(result, resultCallback, 26)
                )
            )
            // Cases 18 to 21 all read a handle and a DocumentRequest at indices 0 and 1.
            18 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val documentRequest = list[1] as DocumentRequest?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        firestoreHandle,
                        documentRequest,
                        ReplyWrapper(result, resultCallback, 11),
                        10
                    )
                )
            }
            19 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val documentRequest = list[1] as DocumentRequest?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        firestoreHandle,
                        documentRequest,
                        ReplyWrapper(result, resultCallback, 12),
                        13
                    )
                )
            }
            // Here the request is passed to CallbackTask before the handle, the reverse of the
            // neighbouring cases.
            20 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val documentRequest = list[1] as DocumentRequest?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        documentRequest,
                        firestoreHandle,
                        ReplyWrapper(result, resultCallback, 13),
                        11
                    )
                )
            }
            21 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val documentRequest = list[1] as DocumentRequest?
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    CallbackTask(
                        firestoreHandle,
                        documentRequest,
                        ReplyWrapper(result, resultCallback, 14),
                        9
                    )
                )
            }
            // Expects five elements: handle, path, collection-group flag, query parameters and
            // listener options.
            22 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val path = list[1] as String?
                val isCollectionGroup = list[2] as Boolean?
                val parameters = list[3] as QueryParameters?
                val listenerOptions = list[4] as ListenerOptions?

                FlutterFirebasePlugin.cachedThreadPool.execute(
                    TransactionTask(
                        listenerOptions,
                        firestoreHandle,
                        path,
                        isCollectionGroup,
                        parameters,
                        ReplyWrapper(result, resultCallback, 15)
                    )
                )
            }
            // Expects six elements. The query and the aggregate list are built synchronously on
            // the calling thread, and only the run itself is queued.
            23 -> {
                val list = o as ArrayList<*>
                val firestoreHandle = list[0] as FirestoreHandle?
                val path = list[1] as String?
                val parameters = list[2] as QueryParameters?
                val queryType = EnumOrdinals.values(1)[list[3] as Int]
                // The later cast to List<OrderDescriptor> is unchecked, so an element of another
                // type only fails with ClassCastException when the loop reaches it.
                val descriptors = list[4] as List<*>?
                val isCollectionGroup = list[5] as Boolean?

                val query =
                    Query.create(FirestoreInstances.fromHandle(firestoreHandle), path, isCollectionGroup, parameters)

                val aggregates = ArrayList<AggregateEntry>()
                for (descriptor in descriptors as List<OrderDescriptor>) {
                    // Ordinal 0 adds a count with no field, 1 a sum and 2 an average over the
                    // parsed field path; any other ordinal adds nothing.
                    when (EnumOrdinals.ordinal(descriptor.type)) {
                        0 -> aggregates.add(CountField(null, "count"))
                        1 -> {
                            aggregates.add(SumField(FieldPathParser.parse(descriptor.path), "sum"))
                        }
                        2 -> {
                            aggregates.add(
                                AverageField(
                                    FieldPathParser.parse(descriptor.path),
                                    "average"
                                )
                            )
                        }
                    }
                }

                // Throws IndexOutOfBoundsException when no descriptor produced an aggregate. For
                // descriptors [sum on "price", count], first is the SumField and rest holds the
                // CountField.
                val first: AggregateEntry = aggregates[0]
                // With a single aggregate this sublist is empty and the resulting array has length
                // zero.
                val rest: Array<AggregateEntry> = aggregates.subList(1, aggregates.size).toTypedArray()
                val fields = AggregateList()
                fields.add(first)
                fields.addAll(rest.asList())
                // The runner receives the aggregates in descriptor order, and the raw descriptors
                // go on to the task alongside it.
                val runner = AggregateRunner(query, fields)

                FlutterFirebasePlugin.cachedThreadPool.execute(
                    AggregateTask(runner, queryType, descriptors, ReplyWrapper(result, resultCallback, 16))
                )
            }
            else -> {
                // Handled synchronously: the Message at index 0 is sent and the reply is given on
                // this thread.
                val list = o as List<*>
                val message = list[0] as Message
                var response: List<Any?>
                try {
                    message.sendToTarget()
                    // A single-null list signals success.
                    response = listOf(null)
                } catch (t: Throwable) {
                    if (t is FlutterError) {
                        response = listOf(t.code, t.description, t.details)
                    } else {
                        // Any other throwable is reported as its simple class name, its toString,
                        // and a string holding the cause and the full stack trace.
                        response = listOf(t.javaClass.simpleName, t.toString(),
                            "Cause: ${t.cause}, Stacktrace: ${Log.getStackTraceString(t)}"
                        )
                    }
                }
                // A null callback throws here, after the message has already been sent.
                resultCallback!!.reply(response)
            }
        }
    }

    /**
     * Continuation step whose mapping depends on `type`; types without a branch return -1.
     */
    override fun then(task: Task<Any?>): Any? {
        when (type) {
            // On success the TaskResult's value is rewrapped in a completed task; a null result
            // throws. On failure the original exception is passed on.
            2 -> return if (task.isSuccessful) Tasks.forResult((task.result as TaskResult?)!!.value)
            else Tasks.forException(task.exception!!)
            // Found snapshots are returned; a snapshot that is neither found nor marked missing
            // throws an UNAVAILABLE failure; a missing one yields null.
            3 -> {
                var documentSnapshot = task.result as DocumentEntry?
                if (!documentSnapshot!!.isFound()) {
                    if (!documentSnapshot.isMissing()) {
                        throw FirestoreFailure(
                            "Failed to get document from cache. (However, this document may exist on the server. Run again without setting source to CACHE to attempt to retrieve the document from the server.)",
                            ExceptionCode.UNAVAILABLE
                        )
                    }
                    documentSnapshot = null
                }
                return documentSnapshot
            }
            // Drops the successful value and keeps only completion or failure.
            5 -> return if (task.isSuccessful) Tasks.forResult(null)
            else Tasks.forException(task.exception!!)
            6 -> {
                // A success result that is not Void or null fails this cast.
                if (task.isSuccessful) {
                    return task.result as Void?
                }
                val exception = task.exception
                // StatusException and StatusRuntimeException are converted through their status
                // first, so either can come out as a FirestoreFailure and be thrown unchanged.
                val e = if (exception is StatusException) {
                    TaskUtils.fromStatus(exception.status)
                } else if (exception is StatusRuntimeException) {
                    TaskUtils.fromStatus(exception.status)
                } else {
                    exception
                }
                // For example, a gRPC status exception that maps to a FirestoreFailure is rethrown
                // as is, while an IllegalStateException is wrapped with code UNKNOWN and kept as
                // the cause.
                if (e is FirestoreFailure) {
                    throw e
                }
                throw FirestoreFailure(e!!.message, ExceptionCode.UNKNOWN, e)
            }
            // Returns the HTTP 403 constant as the result value.
            25 -> return HTTP_FORBIDDEN
        }
        return -1
    }

    /**
     * A list with more than one element is read as an error triple of code, description and
     * details, so it needs at least three elements; a two-element list throws
     * IndexOutOfBoundsException. Lists of zero or one element are taken as success and ignored.
     * Anything that is not a list, null included, reports a channel error.
     */
    override fun onChannelMessage(reply: Any?) {
        if (reply is List<*>) {
            val list = reply
            if (list.size > 1) {
                val code = list[0] as String
                val description = list[1] as String
                val details = list[2] as String?
                EventBus.failure(FlutterError(code, description, details))
                return
            }
            return
        }
        ChannelUtils.channelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
            ""
        )
    }

}
