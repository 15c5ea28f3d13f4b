/*
 * Capture-side records: errors tagged with their config id, the consumer that receives them,
 * processing requests with an abort flag, and a submitter with its in-flight counter.
 */
package capture

import cameracore.CaptureException
import common.ValueBundle
import java.util.function.Consumer

class CaptureError(@JvmField val configId: Int, @JvmField val exception: CaptureException)

class CaptureOutput(@JvmField val errorConsumer: Consumer<CaptureError>)

class ProcessingRequest(@JvmField val tagKey: String, @JvmField val stageIds: List<Int>, @JvmField val requestId: Int)

class RequestState {
    @JvmField var aborted = false
}

/** Submits capture requests; errorRoute.fifth is the CaptureOutput. */
class RequestSubmitter(@JvmField val errorRoute: ValueBundle) {
    /**
     * Each submitter owns its own tracker.
     */
    @JvmField val tracker = RequestTracker()
}

/** Counts the requests in flight. */
class RequestTracker {
    @JvmField var inFlight = 0

    fun onRequestDone() {
        // Lowers the count by one and has no lower bound.
        inFlight--
    }
}
