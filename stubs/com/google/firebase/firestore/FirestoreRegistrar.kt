// Stand-in for the Firestore SDK's registrar (not served) and for its backend (not reachable): the
// factory of a scope's client, and the documents of each database, kept in memory so that they
// outlive a client.
package com.google.firebase.firestore

import app.components.ComponentScope
import app.messaging.ChannelHandler
import app.tasks.MemoryComponentSetup

object FirestoreRegistrar {
    private val databases = HashMap<String, MutableMap<String, Map<String, Any?>>>()

    @Synchronized
    fun create(container: ComponentScope?): MemoryComponentSetup {
        val client = ChannelHandler(0).apply(container!!.settings) as MemoryComponentSetup
        client.documents = databases.getOrPut(container.name) { HashMap() }
        return client
    }
}
