/*
 * Channel callback contracts, plus a mapping from a gRPC status to a FirestoreFailure that has the
 * same-named code and the status description as its message.
 */
package app.util

import app.messaging.ExceptionCode
import app.messaging.FirestoreFailure
import app.messaging.ResultCallback
import io.grpc.Status

interface ResultListener {
    fun onMethodCall(o: Any?, resultCallback: ResultCallback?)
}

interface MessageListener {
    fun onMessage(message: Any?)
}

object TaskUtils {
    fun fromStatus(status: Status) =
        FirestoreFailure(status.description, ExceptionCode.valueOf(status.code.name))
}
