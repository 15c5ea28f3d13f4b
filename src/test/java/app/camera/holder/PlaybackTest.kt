/*
 * Checks a holder that acts as a single-segment lookup with fixed answers and no DRM. It also
 * checks a preparing period that reports prepared only after its last stream wrapper is prepared,
 * with track sets collected in wrapper order.
 */
package app.camera.holder

import drm.SessionError
import drm.SessionEvents
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playback.PreparingPeriod
import playback.PreparingPeriod.StreamWrapper
import segments.SegmentLookup
import source.LoadableSource
import source.TrackSetArray
import tracks.TrackSet

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Test
    fun singleSegmentDefaults() {
        val u = SegmentUri()
        val h = TaggedHolder(u, 0)
        val l: SegmentLookup = h
        // Any position yields the same segment URI.
        assertSame(u, l.getStream(7))
        assertEquals(UUID(0, 0), h.getUuid())
        assertNull(h.getDrmSession())
        // Each expected value lines up with the call in the same place in the list below.
        assertEquals(
            listOf(0L, true, 1L, 0L, 1L, 9L, -9223372036854775807L, 0L, 0L, 1),
            listOf(l.getPosition(), l.isReady(), l.getSpeed(5), l.getBufferedPosition(5), l.getDurationOffset(5, 6),
                l.getPlaybackRatio(5, 9), l.getUnsetTime(1, 2), l.adjustTime(1, 2), l.getSeekPosition(1, 2), h.getTrackType()),
        )
        val e = SessionError()
        assertSame(e, TaggedHolder(e, 0).getReference())
        // Both event hooks must accept events without throwing.
        h.onDecoderInput(SessionEvents())
        h.onMetadata(SessionEvents())
    }

    @Test
    fun periodPreparesOnLastWrapper() {
        val ev = mutableListOf<String>()
        val cb = object : PreparingPeriod.Callback {
            override fun onPrepared(period: PreparingPeriod) { ev += "p" }
            override fun onTrackSelected(period: PreparingPeriod) { ev += "s" }
        }
        val t = List(3) { TrackSet() }
        val w = listOf(StreamWrapper(TrackSetArray(arrayOf(t[0]))), StreamWrapper(TrackSetArray(arrayOf(t[1], t[2]))))
        val p = PreparingPeriod(cb, w)
        val h = TaggedHolder(p, 0)
        // Track selection passes straight through to the callback.
        h.onTrackSelected(object : LoadableSource {})
        w[0].prepared = true
        // While the second wrapper is unprepared, finishing setup reports nothing.
        h.finishSetup()
        assertEquals(listOf("s"), ev)
        w[1].prepared = true
        h.finishSetup()
        assertEquals(listOf("s", "p"), ev)
        // Tracks join across wrappers in order: t0 from the first wrapper, then t1 and t2.
        assertEquals(t, List(p.tracks!!.length) { p.tracks!!.get(it) })
        val u = StreamWrapper(TrackSetArray(arrayOf()))
        // A lone wrapper with no track sets makes setup fail.
        assertThrows(IllegalStateException::class.java) { TaggedHolder(PreparingPeriod(cb, listOf(u)), 0).finishSetup() }
    }
}
