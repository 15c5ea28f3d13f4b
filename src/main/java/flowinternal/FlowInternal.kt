/*
 * Internal flow support. AbortException stops a collection early and names the collector that
 * caused it. SafeStreamCollector forwards an emit only if it comes from its own coroutine context
 * and arrives before release.
 */
package flowinternal

import flow.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/** Ends a collection early; [owner] is the collector that threw it. */
class AbortException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")

/** Forwards emits from the coroutine context it was made in, until it is released. */
class SafeStreamCollector(private val collector: StreamCollector, private val context: CoroutineContext) : StreamCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emit after the collector was released" }
        // Compares whole contexts with equals, so an emit from a coroutine with another job or
        // dispatcher fails with IllegalStateException.
        check(coroutineContext == context) { "Emission from another coroutine context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
