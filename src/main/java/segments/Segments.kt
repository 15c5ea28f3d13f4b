/*
 * Declares a lookup that maps a playback position to a segment URI and answers readiness, speed,
 * buffering and seek timing queries, all as Long values.
 */
package segments

import app.camera.holder.SegmentUri

interface SegmentLookup {
    fun getStream(positionUs: Long): SegmentUri

    fun getPosition(): Long

    fun isReady(): Boolean

    fun getSpeed(diffMs: Long): Long

    fun getBufferedPosition(timeUs: Long): Long

    fun getDurationOffset(durationUs: Long, bufferedDurationUs: Long): Long

    fun getPlaybackRatio(durationUs: Long, speed: Long): Long

    fun getUnsetTime(time: Long, position: Long): Long

    fun adjustTime(time: Long, delta: Long): Long

    fun getSeekPosition(durationUs: Long, positionUs: Long): Long
}
