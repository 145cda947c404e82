/*
 * Logs a failure under the EventBus tag as "code: description".
 */
package app.results

import android.util.Log
import app.pigeon.FlutterError

object EventBus {
    fun failure(error: FlutterError) {
        Log.e("EventBus", "${error.code}: ${error.description}")
    }
}
