/*
 * Reports a channel failure by logging it through EventBus; nothing is thrown or replied.
 */
package app.helpers

import app.pigeon.FlutterError
import app.results.EventBus

object ChannelUtils {
    fun channelError(code: String, message: String, details: Any?) =
        EventBus.failure(FlutterError(code, message, details))
}
