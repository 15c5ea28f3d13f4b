/*
 * Checks PlatformHandler in four capture roles under Robolectric. It wraps an ImageReader and tags
 * images with a pending ProcessingRequest. It handles a failure that aborts a CaptureNode's
 * request, and reports request results while counting down in-flight requests. It also waits for
 * the first matching CompletedRequest. Each test builds the handler with a different constructor,
 * feeds it events, then checks what changed in the objects it was given.
 */
package platform.bridge

import android.media.ImageReader
import android.os.Looper
import cameracore.CaptureException
import cameraimpl.CaptureConfig
import cameraimpl.ImageReaderProxy
import cameraimpl.TagBundle
import capture.CaptureError
import capture.CaptureOutput
import capture.ProcessingRequest
import capture.RequestState
import capture.RequestSubmitter
import com.google.android.gms.internal.mlkit_vision_face_bundled.CaptureNode
import common.ValueBundle
import imaging.ProxyImageReader
import java.io.IOException
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import requests.CompletedRequest
import results.RequestKey
import results.ResultFuture

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Posts one empty frame to the reader's surface, then idles the main looper so any queued
     * listener callback runs before the next assertion.
     */
    private fun draw(r: ImageReader) {
        val s = r.surface
        s.unlockCanvasAndPost(s.lockCanvas(null))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun imageReader() {
        val ir = ImageReader.newInstance(4, 3, 1, 2)
        val h = PlatformHandler(ProxyImageReader(ir))
        val p = ProcessingRequest("k", listOf(5, 6), 1)
        h.secondary = p
        // With no frame queued, acquiring gives null and must leave the pending request in place
        // for the first real image.
        assertNull(h.acquireNextImage())
        assertSame(p, h.secondary)
        var got: ImageReaderProxy? = null
        // Runnable::run runs the listener inline on the posting thread, so got is already set when
        // draw returns.
        h.setOnImageAvailableListener({ got = it }, Runnable::run)
        draw(ir)
        // The listener receives the handler itself, not the bare reader.
        assertSame(h, got)
        val i = h.acquireNextImage()!!
        // The first image takes the first id in the request's list under its key, so listOf(5, 6)
        // with key "k" gives k=5.
        assertEquals(mapOf("k" to 5), i.getImageInfo().info.tagBundle.tagMap)
        assertEquals("4x3@1", "${i.getWidth()}x${i.getHeight()}@${i.getImageInfo().getTimestamp()}")
        got = null
        h.clearOnImageAvailableListener()
        draw(ir)
        assertNull(got)
        // A frame posted after the listener is cleared can still be acquired, but it carries the
        // empty bundle instead of another tag.
        assertSame(TagBundle.EMPTY, h.acquireLatestImage()!!.getImageInfo().info.tagBundle)
        // These values come from newInstance(4, 3, 1, 2): width, height, format and max images
        // pass through unchanged.
        assertEquals(listOf(4, 3, 1, 2), listOf(h.getWidth(), h.getHeight(), h.getImageFormat(), h.getMaxBuffers()))
        assertSame(ir.surface, h.getSurface())
    }

    @Test
    fun nodeAbort() {
        val q = ProcessingRequest("k", listOf(1), 3)
        // pend stands in for the node's image reader, with q as its pending request.
        val pend = PlatformHandler(22, null, q)
        val n = CaptureNode()
        n.currentRequest = q
        n.imageReader = pend
        // A failure for request 4 must not touch a node whose current request is 3, so both q
        // references survive.
        PlatformHandler(21, ProcessingRequest("k", listOf(1), 4), n).onFailure(Exception())
        assertSame(q, n.currentRequest)
        assertSame(q, pend.secondary)
        val h = PlatformHandler(21, q, n)
        var e: Throwable? = null
        // The same failure raised off the main thread is expected to throw IllegalStateException
        // and change nothing.
        thread { e = runCatching { h.onFailure(Exception()) }.exceptionOrNull() }.join()
        assertTrue(e is IllegalStateException)
        // On the main thread, a failure for the node's own request clears both the node's request
        // and the reader's pending one.
        h.onFailure(Exception())
        assertNull(n.currentRequest)
        assertNull(pend.secondary)
    }

    @Test
    fun requestResult() {
        val es = ArrayList<CaptureError>()
        val b = ValueBundle(0)
        b.fifth = CaptureOutput { es += it }
        val s = RequestSubmitter(b)
        // Each result callback may lower this count, starting from four.
        s.tracker.inFlight = 4
        fun h(t: Map<String, Any?>, a: Boolean = false) =
            PlatformHandler(0, PlatformHandler(0, arrayListOf(CaptureConfig(TagBundle(t))), RequestState().also { it.aborted = a }), s)
        h(mapOf()).onSuccess(null)
        assertEquals(3, s.tracker.inFlight)
        val ce = CaptureException(1, "m", null)
        // A CaptureException is reported as is, with the config id taken from the tag map (7
        // here).
        h(mapOf("CAPTURE_CONFIG_ID_KEY" to 7)).onFailure(ce)
        val io = IOException()
        h(mapOf()).onFailure(io)
        // The request flagged aborted must produce no error report, which is why only two errors
        // arrive from three failures.
        h(mapOf(), true).onFailure(io)
        assertEquals(2, es.size)
        assertEquals(7, es[0].configId)
        assertSame(ce, es[0].exception)
        assertEquals(-1, es[1].configId)
        assertEquals(2, es[1].exception.code)
        assertSame(io, es[1].exception.cause)
        // After the success leaves 3, three failures end at 1, so only two of them count down.
        assertEquals(1, s.tracker.inFlight)
    }

    @Test
    fun resultWait() {
        val h = PlatformHandler(0, RequestKey("t"), ResultFuture())
        // A result whose tag differs from the key ("u" against "t") leaves the future empty.
        h.onResult(CompletedRequest("u"))
        assertNull(h.getResult())
        val c = CompletedRequest("t")
        h.onResult(c)
        // A second matching result does not replace the first; getResult still returns c.
        h.onResult(CompletedRequest("t"))
        assertSame(c, h.getResult())
    }
}
