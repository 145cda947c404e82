/*
 * A provider builds components for a scope, which pairs a name with request settings.
 */
package app.components

import app.messaging.PluginRequest

interface ComponentProvider {
    fun getComponents(container: ComponentScope?): Any?
}

class ComponentScope(val name: String, val settings: PluginRequest?)
