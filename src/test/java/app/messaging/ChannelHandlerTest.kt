/*
 * Robolectric tests of ChannelHandler's roles: the sendToTarget channel, logging of Dart replies,
 * component builders, store choice, task continuations and the message listener.
 */
package app.messaging

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.components.ComponentScope
import app.installations.TaskResult
import app.tasks.MemoryComponentSetup
import app.tasks.PersistentComponentSetup
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import io.grpc.Status
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    @Test
    fun `sendToTarget delivers a message or answers the error`() {
        val channel = "dev.flutter.pigeon.webview_flutter_android.AndroidMessage.sendToTarget"
        var delivered = false
        // A message with a main-looper target replies [null], and its callback has run once the
        // looper is idled.
        assertEquals(listOf(null), call(channel, Message.obtain(Handler(Looper.getMainLooper())) { delivered = true }))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered)
        // A message with no target makes sendToTarget throw, so the reply is the three-item error
        // list.
        val answer = call(channel, Message.obtain())
        assertEquals("NullPointerException", answer[0])
        assertTrue("${answer[2]}".startsWith("Cause: null, Stacktrace: "))
    }

    @Test
    fun `Dart's reply reports errors only`() {
        ChannelHandler(0).onChannelMessage(listOf(null))
        ChannelHandler(0).onChannelMessage(listOf("code", "description", null))
        ChannelHandler(0).onChannelMessage("not a list")
        val logs = ShadowLog.getLogsForTag("EventBus").map { it.msg }
        // Only failures should log: "code: description" for an error list and channel-error for a
        // non-list; cutting at ": Unable" drops the rest of the second line.
        assertEquals(listOf("code: description", "channel-error"), logs.map { it.substringBefore(": Unable") })
    }

    @Test
    fun `components give a Firestore client or an installation id`() {
        val scope = ComponentScope("app/components", PluginRequest(null, true))
        assertTrue(ChannelHandler(1).getComponents(scope) is MemoryComponentSetup)
        assertTrue(((ChannelHandler(4).getComponents(scope) as TaskResult).value as String).isNotEmpty())
    }

    @Test
    fun `apply picks the local store`() {
        // The expected table: a MemoryCacheConfig gives memory, any other config gives persistent
        // even with useMemory set, and without a config useMemory decides.
        for ((request, persistent) in listOf(
            PluginRequest(MemoryCacheConfig(), false) to false, PluginRequest(CacheConfig(), true) to true,
            PluginRequest(null, true) to false, PluginRequest(null, false) to true
        )) assertEquals(persistent, ChannelHandler(0).apply(request) is PersistentComponentSetup)
    }

    /**
     * Returns the result, or the code and message of a thrown FirestoreFailure, so each assertion
     * can compare either one.
     */
    private fun then(type: Int, task: Task<Any?>) = try {
        ChannelHandler(type).then(task)
    } catch (e: FirestoreFailure) {
        e.code to e.message
    }

    @Test
    fun continuations() {
        val failure = RuntimeException("lost")
        val failed = Tasks.forException<Any?>(failure)
        // Type 2 unwraps a TaskResult and type 5 drops the value; both pass a failure through
        // unchanged.
        assertEquals("id", (then(2, Tasks.forResult(TaskResult("id"))) as Task<*>).result)
        assertSame(failure, (then(2, failed) as Task<*>).exception)
        assertNull((then(5, Tasks.forResult("x")) as Task<*>).result)
        assertSame(failure, (then(5, failed) as Task<*>).exception)
        // Type 6 turns a gRPC status, checked or runtime, into its code and description; any other
        // failure becomes UNKNOWN with its message.
        assertEquals(ExceptionCode.NOT_FOUND to "gone", then(6, Tasks.forException(Status.NOT_FOUND.withDescription("gone").asException())))
        assertEquals(ExceptionCode.ABORTED to null, then(6, Tasks.forException(Status.ABORTED.asRuntimeException())))
        assertEquals(ExceptionCode.UNKNOWN to "lost", then(6, failed))
        // Types 25 and 7 answer a failure with fixed values.
        assertEquals(403, then(25, failed))
        assertEquals(-1, then(7, failed))
    }

    @Test
    fun `the message listener only casts`() {
        ChannelHandler(0).onMessage("text")
        assertThrows(ClassCastException::class.java) { ChannelHandler(0).onMessage(1) }
    }
}
