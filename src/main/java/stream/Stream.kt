/*
 * Declares the callbacks for a subscription's start, its completion and its error.
 */
package stream

class SubscriptionHandle

interface SubscriptionCallbacks {
    fun onSubscribe(disposable: SubscriptionHandle)

    fun onComplete()

    fun onError(error: Throwable)
}
