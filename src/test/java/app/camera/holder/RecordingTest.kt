/*
 * Checks three holders. One wraps a MediaCodec, queues plain and secure input at offset zero and
 * rejects a bad parameter. One wraps a recorder and ends its in-progress recording with the
 * expected code. One wraps an encoder session and marks it failed.
 */
package app.camera.holder

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import v4.SampleCrypto
import video.EncoderSession
import video.VideoRecorder

/**
 * The shadow routes secure queueing to plain queueing, taking the size from the first clear-data
 * count, so the test can read that size back from the output.
 */
@Implements(MediaCodec::class)
class SecureCodec : ShadowMediaCodec() {
    @Implementation
    protected fun native_queueSecureInputBuffer(i: Int, o: Int, c: MediaCodec.CryptoInfo, t: Long, f: Int) =
        native_queueInputBuffer(i, o, c.numBytesOfClearData[0], t, f)
}

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Test
    @Config(shadows = [SecureCodec::class])
    fun codecQueue() {
        val c = MediaCodec.createByCodecName("c")
        c.configure(MediaFormat(), null, null, 0)
        c.start()
        c.dequeueOutputBuffer(MediaCodec.BufferInfo(), 0)
        val h = TaggedHolder(c, 0)
        val b = Bundle()
        b.putString("audio-session-id", "x")
        // A string value for audio-session-id is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { h.setParameters(b) }
        // Queues one input through q, then returns the output's offset, size and time.
        fun out(q: (Int) -> Unit): List<Any> {
            val i = MediaCodec.BufferInfo()
            q(c.dequeueInputBuffer(0))
            c.dequeueOutputBuffer(i, 0)
            return listOf(i.offset, i.size, i.presentationTimeUs.toInt())
        }
        assertEquals(listOf(0, 3, 7), out { h.queueInputBuffer(it, 3, 7L, 0) })
        val s = SampleCrypto()
        s.frameworkInfo.numBytesOfClearData = intArrayOf(5)
        // Five clear bytes come out as size 5 at time 9.
        assertEquals(listOf(0, 5, 9), out { h.queueSecureBuffer(it, s, 9L, 0) })
    }

    @Test
    fun recordingEnd() {
        val r = VideoRecorder()
        val h = TaggedHolder(r, 26)
        val e = Exception()
        // Each run installs a fresh recording, so its end fields show only this call's effect.
        fun end(done: Boolean, f: () -> Unit): List<Any?> {
            val g = VideoRecorder.Recording()
            g.encodingsDone = done
            r.inProgressRecording = g
            f()
            return listOf(g.encodingsDone, g.endCode, g.endError)
        }
        // With no active source, an error ends the recording with code 8; with an active source,
        // it ends with code 6.
        assertEquals(listOf(true, 8, e), end(false) { h.onError(e) })
        r.activeSource = Any()
        assertEquals(listOf(true, 6, e), end(false) { h.onError(e) })
        // A recording whose encodings are already done is left untouched.
        assertEquals(listOf(true, 0, null), end(true) { h.onError(e) })
        r.pendingErrorCode = 3
        r.pendingError = e
        // Success ends the recording with the recorder's pending code and error.
        assertEquals(listOf(true, 3, e), end(false) { h.onSuccess(null) })
    }

    @Test
    fun configureFailed() {
        val s = EncoderSession()
        TaggedHolder(s, 0).onError(Exception())
        assertTrue(s.failed)
    }
}
