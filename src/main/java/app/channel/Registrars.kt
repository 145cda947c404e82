package app.channel

interface ServiceRegistrar {
    fun apply(`object`: Any?): Any?
}

interface ListenerRegistrar {
    fun onChannelMessage(o: Any?)
}
