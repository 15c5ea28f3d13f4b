/*
 * A job that completes an attached future; attach ignores kind and always takes the CameraCore
 * path.
 */
package jobs

import core.CameraCore
import java.util.concurrent.CompletableFuture

/** Kind 16 shuts down the CameraCore in primary: the work pending on its handler is dropped, then the future completes. */
class TaggedJob(@JvmField val primary: Any?, @JvmField val kind: Int) {
    fun attach(completer: CompletableFuture<Any?>) {
        (primary as CameraCore).handler.removeCallbacksAndMessages(null)
        completer.complete(null)
    }
}
