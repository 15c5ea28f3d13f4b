/*
 * AudioSource requests buffers from its BufferProvider one at a time. sendNextBuffer queues a
 * PlatformHandler that carries both the provider and this source. The fields hold the state of
 * sending, retrying, muting, callback delivery and amplitude. AudioStream is the readable input
 * contract. SilentStream reads zero bytes, and the source uses it while the real stream is
 * retried.
 */
package audio

import encoding.BufferProvider
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import platform.bridge.PlatformHandler

/** Feeds its buffer provider from the microphone stream or, while that is retried, from silence. */
class AudioSource(@JvmField val audioStream: AudioStream, @JvmField val audioFormat: Int) {
    @JvmField var sending = false
    @JvmField var bufferProvider: BufferProvider? = null
    @JvmField val silentStream = SilentStream()
    @JvmField var retrying = false
    @JvmField var retryStartNs = 0L
    @JvmField var retryIntervalNs = 0L
    @JvmField var muted = false
    @JvmField var zeroBytes: ByteArray? = null
    @JvmField var callbackExecutor: Executor? = null
    @JvmField var callback: Callback? = null
    @JvmField var lastAmplitudeTime = 0L
    @JvmField var amplitude = 0.0

    /** Asks the buffer provider for the next buffer. */
    fun sendNextBuffer() {
        // Throws if no provider has been set, so bufferProvider must be assigned before the first
        // call.
        val provider = bufferProvider!!
        // Only queues the request on the provider. Nothing is read until that handler is called
        // back.
        provider.acquireBuffer(PlatformHandler(8, provider, this))
    }

    /** The caller's: told the amplitude and errors. */
    interface Callback {
        fun onAmplitude(amplitude: Double)

        fun onError(error: Throwable)
    }
}

interface AudioStream {
    /** Throws AudioStreamException when the stream can't start. */
    fun start()

    fun stop()

    /** Fills the buffer from its position, which stays where the data starts. */
    fun read(buffer: ByteBuffer): Packet

    /**
     * sizeInBytes is how many bytes were read, and timestampNs is the read time in nanoseconds.
     */
    class Packet(@JvmField val sizeInBytes: Int, @JvmField val timestampNs: Long)
}

class AudioStreamException(message: String?) : Exception(message)

/** Reads silence: zeros of the buffer's size. */
class SilentStream : AudioStream {
    /**
     * Atomic, so start and stop made on different threads are seen by each other.
     */
    @JvmField val started = AtomicBoolean(false)

    override fun start() = started.set(true)

    override fun stop() = started.set(false)

    override fun read(buffer: ByteBuffer): AudioStream.Packet {
        val size = buffer.remaining()
        // Example: position 4 and limit 20 give size 16. Sixteen zero bytes are written, which
        // moves position to 20, then it is set back to 4 so the caller reads from where the data
        // starts.
        buffer.put(ByteArray(size)).position(buffer.position() - size)
        return AudioStream.Packet(size, System.nanoTime())
    }
}
