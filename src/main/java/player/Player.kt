/*
 * Caller-side contracts for reporting positions and for the end of a restore.
 */
package player

/** The caller's. */
interface PositionSource {
    fun currentPosition(): Long

    fun bufferedPosition(): Long
}

/** The caller's: told when a restore is done. */
fun interface RestoreCallback {
    fun onRestored()
}
