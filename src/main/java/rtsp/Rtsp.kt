/*
 * Models one RTSP session. Range strings are parsed into millisecond timings, and the client
 * writes PLAY requests through a sender function. The media period gives each track its own
 * loader, which reads that track's data channel on a separate thread. Load errors and session
 * failures both land in the period's volatile failure field. PeriodTask marks the period prepared
 * and calls its callback once, and RtspSource turns its mutable fields into a Timeline snapshot
 * for its listener.
 */
package rtsp

import collect.ImmutableList
import java.io.IOException
import java.io.InputStream
import mediautil.MediaUtil
import parsing.ParserException

/** A session's start and stop, in ms; the stop is unset when open. */
class SessionTiming(@JvmField val startTimeMs: Long, @JvmField val stopTimeMs: Long) {
    companion object {
        /**
         * Starts at zero and has no end, which is what parse returns for npt=now-.
         */
        @JvmField val DEFAULT = SessionTiming(0L, MediaUtil.TIME_UNSET)
        /**
         * The start is digits and dots, or now. The end is optional, and at most one whitespace
         * character is allowed on each side of the dash.
         */
        private val RANGE = Regex("npt=([.\\d]+|now)\\s?-\\s?([.\\d]+)?")

        /** Parses an SDP range npt=START- or npt=START-END, in seconds; now is start 0. */
        @JvmStatic
        fun parse(range: String): SessionTiming {
            // matchEntire requires the whole string to match, so any trailing text throws.
            val match = RANGE.matchEntire(range) ?: throw ParserException("Invalid range: $range")
            val (start, stop) = match.destructured
            val ms = { seconds: String -> ((seconds.toDoubleOrNull() ?: throw ParserException("Invalid range: $range")) * 1000).toLong() }
            // An absent end group is empty. So npt=1.5- gives start 1500 and stop TIME_UNSET, and
            // npt=1.5-3 gives 1500 and 3000.
            return SessionTiming(if (start == "now") 0L else ms(start), if (stop.isEmpty()) MediaUtil.TIME_UNSET else ms(stop))
        }
    }
}

class RtpMapAttribute(@JvmField val mediaEncoding: String)

class MediaDescription(@JvmField val rtpMapAttribute: RtpMapAttribute)

class SessionDescription(@JvmField val attributes: Map<String, String>, @JvmField val mediaDescriptions: ImmutableList)

class RtspHeaders

class RtspMediaTrack(@JvmField val headers: RtspHeaders?, @JvmField val description: MediaDescription, @JvmField val uri: String)

/** The client of one RTSP session; its requests go out through [sender]. */
class RtspClient(@JvmField val listener: SessionListener, @JvmField val uri: String, private val sender: (String) -> Unit) {
    /** 0 init, 1 ready, 2 playing. */
    @JvmField var state = 0
    @JvmField var pausePending = false
    @JvmField var pendingSeekPositionUs = MediaUtil.TIME_UNSET
    @JvmField var tracksReady = false

    /** Sends a PLAY request from [offsetMs]. */
    fun startPlayback(offsetMs: Long) = sender("PLAY $uri RTSP/1.0\r\nRange: npt=${offsetMs / 1000.0}-\r\n\r\n")
}

/** Hears of the session's failures and records them on the period. */
class SessionListener(@JvmField val period: RtspMediaPeriod) {
    fun onSessionFailed(message: String, cause: Throwable?) {
        // Each failure replaces any earlier one, so only the latest message and cause are kept.
        period.failure = IOException(message, cause)
    }
}

/** The period of an RTSP source: a loader per track; the track data comes from [dataChannelFactory], by track id. */
class RtspMediaPeriod(
    @JvmField val dataChannelFactory: (Int) -> InputStream,
    source: RtspSource,
    @JvmField val callback: (RtspMediaPeriod) -> Unit,
) {
    @JvmField val loaderWrappers = ArrayList<TrackLoader>()
    @JvmField val timelineHolder = TimelineHolder(source)
    @JvmField val handler = MediaUtil.createHandler(null)
    /**
     * PeriodTask sets this before calling the callback, which is what keeps the callback to one
     * call.
     */
    @JvmField var prepared = false

    /**
     * Volatile because loader threads write it through loadCallback while other threads read it.
     */
    @Volatile @JvmField var failure: IOException? = null
    /**
     * Only a failed load writes here; a load that ends cleanly leaves an earlier failure in place.
     */
    @JvmField val loadCallback = Loader.Callback { _, error -> if (error != null) failure = error }

    class TimelineHolder(@JvmField val source: Any?)
}

/** Kind 0 finishes preparing the period in primary: it is marked prepared and its callback told, once. */
class PeriodTask(@JvmField val primary: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        val period = primary as RtspMediaPeriod
        // Checking prepared first stops a second run from calling the callback again.
        if (!period.prepared) {
            period.prepared = true
            period.callback(period)
        }
    }
}

/** One track's load: it opens the track's data channel and reads it to its end. */
class TrackLoad(@JvmField val track: RtspMediaTrack, private val trackId: Int, private val dataChannels: (Int) -> InputStream) {
    /**
     * Volatile so that other threads can read the count the loader thread writes.
     */
    @Volatile @JvmField var bytesLoaded = 0L

    fun load() {
        // use closes the channel even when reading throws. The count is set only after the whole
        // stream has been read into memory.
        dataChannels(trackId).use { bytesLoaded = it.readBytes().size.toLong() }
    }
}

class LoadInfo(@JvmField val loadable: TrackLoad)

/** Runs a load off the calling thread and tells the callback when it ends or fails. */
class Loader {
    fun interface Callback {
        fun onLoadEnded(loadable: TrackLoad, error: IOException?)
    }

    /**
     * Each call starts a new thread, and the callback runs on that thread, not on the caller's.
     */
    fun startLoading(loadable: TrackLoad, callback: Callback, minRetryCount: Int) =
        Thread {
            val error = try {
                loadable.load()
                null
            } catch (e: IOException) {
                e
            }
            callback.onLoadEnded(loadable, error)
        }.start()
}

class TrackLoader(period: RtspMediaPeriod, track: RtspMediaTrack, trackId: Int, dataChannelFactory: (Int) -> InputStream) {
    /**
     * Each track gets its own Loader, so its loads run independently of the other tracks.
     */
    @JvmField val loadInfo = LoadInfo(TrackLoad(track, trackId, dataChannelFactory))
    @JvmField val loader = Loader()
}

/** An RTSP media source; refreshTimeline() hands its timeline to [listener]. */
class RtspSource(private val listener: (Timeline) -> Unit) {
    /**
     * A new source starts as a live, unseekable placeholder of unknown duration.
     */
    @JvmField var durationUs = MediaUtil.TIME_UNSET
    @JvmField var seekable = false
    @JvmField var live = true
    @JvmField var placeholder = true

    /**
     * Each call snapshots the current fields into a new Timeline, so later field changes reach the
     * listener only through another refresh.
     */
    fun refreshTimeline() = listener(Timeline(durationUs, seekable, live, placeholder))

    data class Timeline(val durationUs: Long, val seekable: Boolean, val live: Boolean, val placeholder: Boolean)
}
