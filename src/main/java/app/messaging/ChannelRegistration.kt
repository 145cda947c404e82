/*
 * A fixed table from channel name to handler.
 */
package app.messaging

import app.util.ResultListener

/** What the plugin registers when its engine attaches: the handler of each channel, by name. */
object ChannelRegistration {
    private const val FIRESTORE = "dev.flutter.pigeon.cloud_firestore_platform_interface.FirebaseFirestoreHostApi."

    /**
     * Each Firestore method gets ChannelHandler(8 + its index), so writeBatchCommit is 8 and
     * aggregateQuery is 23; reordering or inserting names shifts every later number. sendToTarget
     * is added last, with ChannelHandler(0).
     */
    val handlers: Map<String, ResultListener> = listOf(
        "writeBatchCommit", "namedQueryGet", "persistenceCacheIndexManagerRequest", "clearPersistence",
        "disableNetwork", "enableNetwork", "terminate", "waitForPendingWrites", "setIndexConfiguration",
        "setLoggingEnabled", "documentReferenceSet", "documentReferenceUpdate", "documentReferenceGet",
        "documentReferenceDelete", "queryGet", "aggregateQuery"
    ).withIndex().associate { FIRESTORE + it.value to ChannelHandler(8 + it.index) } +
        ("dev.flutter.pigeon.webview_flutter_android.AndroidMessage.sendToTarget" to ChannelHandler(0))
}
