// Stand-in for the Installations registrar: an identity service, not rebuilt. It gives the app a
// freshly generated installation id.
package com.google.firebase.installations

import app.components.ComponentScope
import app.installations.TaskResult
import java.util.UUID

object FirebaseInstallationsRegistrar {
    /**
     * Makes a new id on every call, unlike Firebase Installations, whose id persists.
     */
    fun create(container: ComponentScope?) = TaskResult(UUID.randomUUID().toString())
}
