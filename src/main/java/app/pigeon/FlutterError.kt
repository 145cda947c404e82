/*
 * An error whose code, description and details ReplyWrapper sends unchanged.
 */
package app.pigeon

class FlutterError(val code: String, val description: String?, val details: Any?) : Throwable(description)
