/*
 * Minimal stream types: a Stream collects into a StreamCollector. ChangeCollector drops values
 * whose key repeats. catchFailure separates failures thrown by the upstream from failures thrown
 * by the collector.
 */
package flow

import jvminternal.MutableRef

interface Stream {
    suspend fun collect(collector: StreamCollector)
}

interface StreamCollector {
    suspend fun emit(value: Any?)
}

/** Emits a value only when the key that [action] gives for it differs from the last one kept in [ref]. */
class ChangeCollector(
    private val ref: MutableRef,
    private val collector: StreamCollector,
    private val action: suspend (Any?) -> Any?,
) : StreamCollector {
    override suspend fun emit(value: Any?) {
        val key = action(value)
        // UNSET means no key is kept yet, so the first value always passes. Later keys are
        // compared with equals. Example: keys 1, 1, 2 emit the first and third values.
        if (ref.element === MutableRef.UNSET || ref.element != key) {
            // The key is stored before the emit, so it stays kept even if the downstream throws.
            ref.element = key
            collector.emit(value)
        }
    }
}

object StreamErrors {
    /** Collects [upstream] into [collector] and returns what the upstream threw, or null; what the collector throws is rethrown. */
    suspend fun catchFailure(upstream: Stream, collector: StreamCollector): Throwable? {
        var downstream: Throwable? = null
        try {
            upstream.collect(
                object : StreamCollector {
                    override suspend fun emit(value: Any?) {
                        try {
                            collector.emit(value)
                        } catch (e: Throwable) {
                            // Records the downstream exception so the outer catch can recognise it
                            // by identity after the upstream rethrows it.
                            downstream = e
                            throw e
                        }
                    }
                },
            )
        } catch (e: Throwable) {
            // The same instance means the collector failed, so it is rethrown. Anything else came
            // from the upstream and is returned.
            if (e === downstream) throw e
            return e
        }
        return null
    }
}
