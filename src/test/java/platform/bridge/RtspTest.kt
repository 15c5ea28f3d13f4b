/*
 * Exercises PlatformHandler around an RTSP client and media period. The cases are DESCRIBE
 * responses that build tracks and timelines, PAUSE responses that resume play at a pending seek,
 * and end-of-tracks signalling. Track lookup in chunk output and position mapping are covered too.
 * The shared period p records which thread loads data and fails loads while fail is set. It also
 * counts prepare callbacks, and the client c records every request it sends.
 */
package platform.bridge

import android.os.Looper
import android.util.Log
import collect.ImmutableLists
import extractor.DiscardingTrackOutput
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.PositionSource
import rtsp.*
import samples.SampleQueue

@RunWith(RobolectricTestRunner::class)
class RtspTest {
    private val sent = mutableListOf<String>()
    private val tl = mutableListOf<RtspSource.Timeline>()
    private val th = mutableListOf<Thread>()
    private var fail = false
    private var prepared = 0
    /**
     * The load callback records its thread and serves three bytes, or throws while fail is set.
     */
    private val p = RtspMediaPeriod({ id ->
        th += Thread.currentThread()
        if (fail) throw IOException("down")
        "abc".byteInputStream()
    }, RtspSource { tl += it }, { prepared++ })
    private val c = RtspClient(SessionListener(p), "rtsp://h/s", { sent += it })

    /**
     * Builds a session description with an optional range attribute and one media description per
     * encoding.
     */
    private fun describe(range: String?, vararg enc: String) = PlatformHandler(c).onDescribeResponse(
        PlatformHandler(0, RtspHeaders(), SessionDescription(listOfNotNull(range).associateBy { "range" },
            ImmutableLists.fromArray(enc.size, Array(enc.size) { MediaDescription(RtpMapAttribute(enc[it])) }))),
    )

    /**
     * Polls every 5 ms and fails the test once 5 seconds pass, since loading runs on another
     * thread.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(5) }
    }

    @Test
    fun describeResponse() {
        // "x-foo" has no playable encoding, so only the h264 track gets a loader.
        describe("npt=0-10", "x-foo", "h264")
        val l = p.loaderWrappers.single().loadInfo.loadable
        assertEquals("h264", l.track.description.rtpMapAttribute.mediaEncoding)
        await { l.bytesLoaded == 3L }
        // Loading ran on exactly one thread, and not the test thread.
        assertNotSame(Thread.currentThread(), th.single())
        // Range 0-10 seconds gives a duration of 10_000_000 microseconds.
        assertEquals(RtspSource.Timeline(10_000_000, true, false, false), tl.last())
        assertTrue(c.tracksReady)
        assertNull(p.failure)
        fail = true
        // The open range "now-" flips the timeline's second and third flags. Five more tracks give
        // six loaders, and their loads fail with "down".
        describe("npt=now-", *Array(5) { "vp8" })
        assertEquals(RtspSource.Timeline(-9223372036854775807L, false, true, false), tl.last())
        await { p.failure != null }
        assertEquals("down", p.failure!!.message)
        assertEquals(6, p.loaderWrappers.size)
        // A range that does not parse fails with a ParserException cause and adds no loaders.
        describe("npt=x-", "h264")
        assertEquals("SDP format error.", p.failure!!.message)
        assertTrue(p.failure!!.cause is parsing.ParserException)
        assertEquals(6, p.loaderWrappers.size)
        // With no range and only an unplayable track, the period fails and still adds no loaders.
        describe(null, "x-foo")
        assertEquals("No playable track.", p.failure!!.message)
        assertEquals(6, p.loaderWrappers.size)
    }

    @Test
    fun pauseResponse() {
        val h = PlatformHandler(c)
        c.state = 2
        c.pausePending = true
        c.pendingSeekPositionUs = 5_250_000
        // The pending seek of 5_250_000 microseconds is sent as npt=5.25-. State drops to 1 and
        // the pending pause is cleared.
        h.onPauseResponse()
        assertEquals(listOf("PLAY rtsp://h/s RTSP/1.0\r\nRange: npt=5.25-\r\n\r\n"), sent)
        assertEquals(1, c.state)
        assertFalse(c.pausePending)
        c.state = 2
        c.pendingSeekPositionUs = -9223372036854775807L
        // With the pause no longer pending and the seek position at that sentinel value, no PLAY
        // is sent.
        h.onPauseResponse()
        assertEquals(1, sent.size)
        // A third response in this state throws.
        assertThrows(IllegalStateException::class.java) { h.onPauseResponse() }
    }

    @Test
    fun endTracksPreparesOnce() {
        val h = PlatformHandler(0, null, p)
        h.endTracks()
        h.endTracks()
        // endTracks only posts the prepare to the main looper, and two calls still prepare once,
        // after the looper idles.
        assertEquals(0, prepared)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(p.prepared)
        assertEquals(1, prepared)
    }

    @Test
    fun chunkOutputTracks() {
        val q = arrayOf(SampleQueue(), SampleQueue())
        val h = PlatformHandler(0, intArrayOf(1, 2), q)
        // Track types map to sample queues by their index in the type array, so type 2 gives q[1].
        assertSame(q[1], h.trackForType(2))
        // An unknown type gets a discarding output, and one warning is logged under the tag
        // BaseMediaChunkOutput.
        assertTrue(h.trackForType(3) is DiscardingTrackOutput)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("BaseMediaChunkOutput").single().type)
        // The single-queue output returns its queue whatever id and type are asked for.
        assertSame(q[0], PlatformHandler(0, q[0], null).track(4, 1))
    }

    @Test
    fun positionMapping() {
        val s = object : PositionSource {
            override fun currentPosition() = 5L
            override fun bufferedPosition() = 7L
        }
        val h = PlatformHandler(0, shared.LongMapper { it * 2 }, s)
        // The mapper doubles both positions: 5 becomes 10 and 7 becomes 14.
        assertEquals(10L, h.currentPosition())
        assertEquals(14L, h.bufferedPosition())
    }
}
