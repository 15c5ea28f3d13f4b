/*
 * Playback helpers: an ordered map for caching, a period that counts its wrappers until all are
 * prepared, and a position contract.
 */
package playback

import source.TrackSetArray

/** A LinkedHashMap-based cache. */
class KeyCache(capacity: Int, loadFactor: Float, accessOrder: Boolean) : LinkedHashMap<Any?, Any?>(capacity, loadFactor, accessOrder)

/** A period that is prepared once each of its wrappers has called back. */
class PreparingPeriod(@JvmField val callback: Callback, @JvmField val wrappers: List<StreamWrapper>) {
    /**
     * Starts at the number of wrappers, so a period with no wrappers starts at 0.
     */
    @JvmField var pendingCount = wrappers.size
    @JvmField var tracks: TrackSetArray? = null

    interface Callback {
        fun onPrepared(period: PreparingPeriod)

        fun onTrackSelected(period: PreparingPeriod)
    }

    /** A sample-stream wrapper; its tracks may be read once it is prepared. */
    class StreamWrapper(@JvmField val tracks: TrackSetArray) {
        @JvmField var prepared = false

        /**
         * Throws IllegalStateException until prepared is set.
         */
        fun checkPrepared() = check(prepared)
    }
}

interface PositionTracker {
    fun currentPosition(): Long

    fun bufferedPosition(): Long
}
