/*
 * Runs the runner's aggregates once when executed and replies through the wrapper with one list
 * per descriptor.
 */
package app.aggregates

import app.callbacks.ReplyWrapper
import app.firestore.OrderDescriptor
import app.firestore.Source
import app.messaging.AggregateRunner

class AggregateTask(val runner: AggregateRunner, val source: Any?, val descriptors: List<*>?, val reply: ReplyWrapper) : Runnable {
    override fun run() = reply.answer {
        val values = runner.run(source as Source)
        // values[i] belongs to descriptor i, so both lists must keep the same order; a COUNT
        // descriptor over three documents yields [COUNT, null, 3].
        descriptors!!.mapIndexed { i, descriptor ->
            descriptor as OrderDescriptor
            listOf(descriptor.type, descriptor.path, values[i])
        }
    }
}
