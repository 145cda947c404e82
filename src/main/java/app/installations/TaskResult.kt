/*
 * Holds one task's value, such as an installation id.
 */
package app.installations

class TaskResult(val value: Any?)
