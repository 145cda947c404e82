/*
 * Runs the one-argument client commands and replies null when they succeed.
 */
package app.messaging

import app.callbacks.ReplyWrapper
import app.firestore.FirestoreHandle
import app.firestore.FirestoreInstances
import app.tasks.MemoryComponentSetup

/**
 * Mode 22 clears persistence, 23 disables and 26 enables the network, 24 sets logging, 27 waits
 * for pending writes, 28 terminates.
 */
class ValueTask(val mode: Int, val argument: Any?, val reply: ReplyWrapper) : Runnable {
    override fun run() = reply.answer {
        when (mode) {
            // Logging is one flag for all clients, so no handle is looked up.
            24 -> MemoryComponentSetup.loggingEnabled = argument as Boolean
            // Only the registry entry goes; the next fromHandle builds a new client, whose network
            // flag starts on.
            28 -> FirestoreInstances.terminate(argument as FirestoreHandle?)
            else -> {
                // fromHandle creates a client if none exists, so these modes, and any unknown
                // mode, leave one behind.
                val client = FirestoreInstances.fromHandle(argument as FirestoreHandle?)
                when (mode) {
                    22 -> client.clearPersistence()
                    23 -> client.networkEnabled = false
                    26 -> client.networkEnabled = true
                    27 -> client.waitForPendingWrites()
                }
            }
        }
        null
    }
}
