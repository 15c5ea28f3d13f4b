/*
 * A success-or-error callback contract, plus one shared future that has already completed with
 * null.
 */
package concurrent

import java.util.concurrent.CompletableFuture

interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onError(error: Throwable)
}

object CompletedFuture {
    /** Already completed, with no value. */
    @JvmField
    val EMPTY: CompletableFuture<Any?> = CompletableFuture.completedFuture(null)
}
