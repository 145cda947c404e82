// Stand-in for firebase_core's Flutter plugin class (a Flutter package, not served): only the
// thread pool that the handlers queue their tasks on.
package io.flutter.plugins.firebase.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FlutterFirebasePlugin {
    val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()
}
