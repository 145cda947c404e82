/*
 * Prints the replies to a set, a get, an ordered query, an average aggregate and a sendToTarget,
 * all sent through the channel registration, and asserts nothing.
 */
package app.messaging

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.firestore.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays the Flutter engine's part: delivers a few messages by channel name and prints the answers. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // The fixed URL makes the registry key "app/example".
        val handle = FirestoreHandle("app", "example", PluginRequest(null, true))
        // Each pair is a channel name and its arguments, spread into call as the message list.
        for ((method, args) in listOf(
            "documentReferenceSet" to listOf(handle, DocumentRequest("users/ann", mapOf("name" to "Ann", "age" to 31))),
            "documentReferenceGet" to listOf(handle, DocumentRequest("users/ann")),
            "queryGet" to listOf(handle, "users", false, QueryParameters(orderBy = "age"), ListenerOptions(null)),
            "aggregateQuery" to listOf(handle, "users", null, 0, listOf(OrderDescriptor(AggregateType.AVERAGE, "age")), false),
            "dev.flutter.pigeon.webview_flutter_android.AndroidMessage.sendToTarget" to
                listOf(Message.obtain(Handler(Looper.getMainLooper())))
        )) println("$method -> ${call(method, *args.toTypedArray())}")
    }
}
