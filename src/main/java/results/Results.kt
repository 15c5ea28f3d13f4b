/*
 * Declares a request key, a future whose value reads without blocking, and an observer told of
 * each completed request.
 */
package results

import java.util.concurrent.CompletableFuture
import requests.CompletedRequest

class RequestKey(@JvmField val tag: Any?)

/** Completed once; value() is null until then. */
class ResultFuture : CompletableFuture<Any?>() {
    fun value(): Any? = getNow(null)
}

interface ResultObserver {
    fun onResult(executed: CompletedRequest)

    fun getResult(): Any?
}
