/*
 * Contracts for an extractor's output: tracks by id and type, a seek map, and the end of tracks.
 */
package extractor

interface TrackOutput

/** Drops what it is given. */
class DiscardingTrackOutput : TrackOutput

interface SeekMap

interface ExtractorOutput {
    fun track(id: Int, type: Int): TrackOutput?

    fun seekMap(seekMap: SeekMap)

    fun endTracks()
}
