/*
 * Turns a task's outcome into what a ResultCallback receives: answer runs the task and sends a
 * success list, or a three-item error list if the task throws.
 */
package app.callbacks

import android.util.Log
import app.messaging.ResultCallback
import app.pigeon.FlutterError

class ReplyWrapper(val result: ArrayList<Any?>, val callback: ResultCallback?, val type: Int) {
    fun success(value: Any?) {
        // The value is put first in the result list, so an empty list with a null value replies
        // [null].
        result.add(0, value)
        callback!!.reply(result)
    }

    fun error(t: Throwable) {
        callback!!.reply(
            if (t is FlutterError) listOf(t.code, t.description, t.details)
            else listOf(t.javaClass.simpleName, t.toString(),
                "Cause: ${t.cause}, Stacktrace: ${Log.getStackTraceString(t)}"
            )
        )
    }

    fun answer(task: () -> Any?) {
        val value = try {
            task()
        } catch (e: Exception) {
            return error(e)
        }
        success(value)
    }
}
