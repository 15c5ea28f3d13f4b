/*
 * A Runnable that delivers one AudioSource callback event, chosen by kind, wherever it is run.
 */
package app.task

import audio.AudioSource

/** Kind 23 tells the callback in secondary the amplitude of the source in primary; kind 24 tells the callback in primary the error in secondary. */
class DispatchTask(@JvmField val kind: Int, @JvmField val primary: Any?, @JvmField val secondary: Any?) : Runnable {
    override fun run() {
        // Every kind other than 23 takes the error branch, so kind 24 is never checked explicitly.
        if (kind == 23) {
            (secondary as AudioSource.Callback).onAmplitude((primary as AudioSource).amplitude)
        } else {
            (primary as AudioSource.Callback).onError(secondary as Throwable)
        }
    }
}
