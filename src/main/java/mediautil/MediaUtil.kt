/*
 * Media helpers: a warning logger, conversion between milliseconds and microseconds that leaves
 * TIME_UNSET unchanged, and a Handler on the current or main looper.
 */
package mediautil

import android.os.Handler
import android.os.Looper
import android.util.Log

object MediaLog {
    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object MediaUtil {
    const val TIME_UNSET = -9223372036854775807L

    @JvmStatic
    fun msToUs(timeMs: Long): Long = if (timeMs == TIME_UNSET) timeMs else timeMs * 1000

    @JvmStatic
    fun usToMs(timeUs: Long): Long = if (timeUs == TIME_UNSET) timeUs else timeUs / 1000

    /** A Handler on this thread's looper, else the main one. */
    @JvmStatic
    fun createHandler(callback: Handler.Callback?): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper(), callback)
}
