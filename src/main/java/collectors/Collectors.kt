/*
 * Wraps another collector and, depending on kind, either takes values while a condition holds or
 * keeps only the values a filter accepts.
 */
package collectors

import filters.ValueFilter
import flow.StreamCollector
import flowinternal.AbortException

fun interface Condition {
    fun holds(value: Any?): Boolean
}

/**
 * Kind 2 forwards values to the collector in secondary while the Condition in primary holds, then aborts. Kind 4
 * forwards to the collector in primary the values that the ValueFilter in secondary accepts.
 */
class ForwardingCollector(@JvmField val kind: Int, @JvmField val primary: Any?, @JvmField val secondary: Any?) : StreamCollector {
    override suspend fun emit(value: Any?) {
        // Any kind other than 2 takes the filter path.
        if (kind == 2) {
            // The first value that fails is not forwarded. Putting this collector in owner records
            // which collector stopped the flow.
            if (!(primary as Condition).holds(value)) throw AbortException(this)
            (secondary as StreamCollector).emit(value)
        } else if ((secondary as ValueFilter).accept(value)) {
            (primary as StreamCollector).emit(value)
        }
    }
}
