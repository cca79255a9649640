/*
 * Collects the flow into a StateCollector over the sink, suspending until collection ends.
 */
package app.flow

import app.sink.ValueSink
import kotlinx.coroutines.flow.Flow

internal class FlowCollectJob(
    private val flow: Flow<Any?>,
    private val sink: ValueSink,
) {
    suspend operator fun invoke() {
        flow.collect(StateCollector(sink))
    }
}
