/*
 * Manages input buffers for encoding. BufferProvider queues the callbacks that want a buffer and
 * collects InputBuffers when they come back. Each InputBuffer ends exactly once, by submit or by
 * cancel, and records which one happened. Encoder keeps its pending buffers and an error flag;
 * reportError sets that flag before telling its callback.
 */
package encoding

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

interface FutureCallback {
    fun onSuccess(result: Any?)

    fun onFailure(error: Throwable)
}

/** Keeps the callbacks that ask for an input buffer, and the buffers handed back. */
class BufferProvider {
    @JvmField val requests = ArrayList<FutureCallback>()
    @JvmField val returned = ArrayList<InputBuffer>()

    fun acquireBuffer(callback: FutureCallback) {
        // Only queues the callback; it is not invoked here.
        requests.add(callback)
    }
}

/** A buffer to fill; submit() and cancel() finish it once and hand it back to its provider. */
class InputBuffer(private val provider: BufferProvider, @JvmField val byteBuffer: ByteBuffer) {
    @JvmField val finished = AtomicBoolean(false)
    @JvmField var presentationTimeUs = 0L
    @JvmField var submitted = false

    fun setPresentationTimeUs(timeUs: Long) {
        presentationTimeUs = timeUs
    }

    fun submit(): Boolean = finish(true)

    fun cancel(): Boolean = finish(false)

    private fun finish(submit: Boolean): Boolean {
        // compareAndSet lets the first of submit or cancel win. Any later call returns false and
        // changes nothing, even when it comes from another thread.
        if (!finished.compareAndSet(false, true)) return false
        submitted = submit
        provider.returned.add(this)
        return true
    }
}

class PendingBuffer

class EncoderTask(@JvmField val encoder: Encoder)

class Encoder(private val callback: Callback) {
    @JvmField val pendingBuffers = HashSet<PendingBuffer?>()
    @JvmField var inError = false

    /** Puts the encoder in its error state and tells the callback. */
    fun reportError(code: Int, message: String?, error: Throwable) {
        // Set before the callback runs, so the callback already sees the encoder in error.
        inError = true
        callback.onEncodeError(code, message, error)
    }

    /** The caller's. */
    fun interface Callback {
        fun onEncodeError(code: Int, message: String?, error: Throwable)
    }
}
