/*
 * Checks PlatformHandler kinds that feed audio and encoder buffers. Kind 8 fills an input buffer
 * from an AudioSource: it zeroes muted data, skips empty or foreign-provider reads, retries a
 * failed stream, and reports amplitude and errors. Kind 17 removes a pending encoder buffer and
 * reports codec errors. Kind 13 builds audio settings whose rate depends on a Rational.
 */
package platform.bridge

import android.media.MediaCodec
import android.util.Rational
import audio.AudioSource
import audio.AudioStream
import audio.AudioStreamException
import common.ValueBundle
import encoding.BufferProvider
import encoding.Encoder
import encoding.EncoderTask
import encoding.InputBuffer
import encoding.PendingBuffer
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolvers.AudioSourceResolver

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    var n = 4
    var fail = false
    val got = ArrayList<Any>()
    val st = object : AudioStream {
        // Setting fail makes start throw, which the retry test relies on.
        override fun start() { if (fail) throw AudioStreamException("f") }
        override fun stop() {}
        override fun read(buffer: ByteBuffer): AudioStream.Packet {
            // Writes 16384 at the buffer's position without moving it, and reports n bytes.
            buffer.putShort(buffer.position(), 16384)
            return AudioStream.Packet(n, 5000000L)
        }
    }
    val p = BufferProvider()
    val s = AudioSource(st, 2)
    val h = PlatformHandler(8, p, s)

    init {
        s.bufferProvider = p
        s.sending = true
        // An inline executor puts callbacks into got before onSuccess returns.
        s.callbackExecutor = Executor { it.run() }
        s.callback = object : AudioSource.Callback {
            override fun onAmplitude(amplitude: Double) { got += amplitude }
            override fun onError(error: Throwable) { got += error }
        }
    }

    // finished, submitted, time, limit, first sample
    fun feed(q: PlatformHandler = h): List<Any> {
        val b = InputBuffer(p, ByteBuffer.allocate(8))
        q.onSuccess(b)
        return listOf(b.finished.get(), b.submitted, b.presentationTimeUs, b.byteBuffer.limit(), b.byteBuffer.getShort(0))
    }

    @Test
    fun audioBuffers() {
        // The 5000000 timestamp comes out as 5000, the limit is n, and amplitude 0.5 is reported
        // for that sample.
        assertEquals(listOf(true, true, 5000L, 4, 16384.toShort()), feed())
        // Each buffer fed through h adds one request to p.
        assertEquals(1, p.requests.size)
        assertEquals(0.5, got[0] as Double, 1e-4)
        // Muting zeroes the data but keeps the size and the time.
        s.muted = true
        assertEquals(listOf(true, true, 5000L, 4, 0.toShort()), feed())
        n = 0
        // A zero-length read is not submitted, which leaves the time at 0, the limit at 8 and the
        // sample as written.
        assertEquals(listOf(true, false, 0L, 8, 16384.toShort()), feed())
        assertEquals(3, p.requests.size)
        // When the handler's provider is not the source's, the buffer is not submitted and p gets
        // no request.
        assertEquals(false, feed(PlatformHandler(8, BufferProvider(), s))[1])
        assertEquals(3, p.requests.size)
        // All four buffers, submitted or not, are returned to p.
        assertEquals(4, p.returned.size)
    }

    @Test
    fun audioRetry() {
        // With retryStartNs at 1, a feed tries to start the stream again. A failing start leaves
        // silence and moves retryStartNs forward.
        s.retrying = true
        s.retryStartNs = 1L
        s.silentStream.start()
        fail = true
        assertEquals(0.toShort(), feed()[4])
        assertTrue(s.retrying && s.retryStartNs > 1L)
        fail = false
        s.retryStartNs = 1L
        assertEquals(16384.toShort(), feed()[4])
        // Once the stream starts, retrying ends and the silent stream stops.
        assertTrue(!s.retrying && !s.silentStream.started.get())
    }

    @Test
    fun audioFailure() {
        val e = RuntimeException()
        // Only the first failure reaches onError; the IllegalStateException is not passed on.
        h.onFailure(e)
        h.onFailure(IllegalStateException())
        assertEquals(listOf(e), got)
    }

    @Test
    fun encoderBuffers() {
        val codes = ArrayList<Int>()
        val enc = Encoder { c, _, _ -> codes += c }
        val b = PendingBuffer()
        // Each run queues b and expects the handler to remove it, whatever the outcome.
        fun run(f: PlatformHandler.() -> Unit) {
            enc.pendingBuffers.add(b)
            PlatformHandler(17, b, EncoderTask(enc)).f()
            assertTrue(enc.pendingBuffers.isEmpty())
        }
        run { onSuccess(null) }
        // CodecException has no public constructor, so one is made by reflection.
        val ce = MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
        ce.isAccessible = true
        run { onFailure(ce.newInstance(0, 0, "c")) }
        run { onFailure(Exception()) }
        // Success reports no code, a codec error reports 1 and any other failure reports 0; the
        // encoder ends in error.
        assertEquals(listOf(1, 0), codes)
        assertTrue(enc.inError)
    }

    @Test
    fun audioSettings() {
        // A null ratio keeps 44100, while Rational 2/1 halves it to 22050.
        for ((r, e) in listOf(null to 44100, Rational(2, 1) to 22050)) {
            val v = PlatformHandler(13, AudioSourceResolver(), r).get() as ValueBundle
            assertEquals(listOf(1, 5, 44100, e, 1, 2), listOf(v.kind, v.first, v.second, v.third, v.fourth, v.fifth))
        }
    }
}
