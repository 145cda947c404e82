/*
 * Two one-method contracts: apply turns a request into a result, and onChannelMessage takes a
 * reply from a channel.
 */
package app.channel

interface ServiceRegistrar {
    fun apply(request: Any?): Any?
}

interface ListenerRegistrar {
    fun onChannelMessage(reply: Any?)
}
