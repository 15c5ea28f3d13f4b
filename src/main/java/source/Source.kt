/*
 * Declares load callbacks and a read-only wrapper over a nullable TrackSet array whose length is
 * fixed at construction.
 */
package source

import tracks.TrackSet

interface LoadableSource

interface LoadCallback {
    fun onReady()

    fun onTrackSelected(track: LoadableSource)
}

class TrackSetArray(private val array: Array<TrackSet?>) {
    @JvmField val length = array.size

    fun get(index: Int): TrackSet? = array[index]
}
