/*
 * Small camera-core helpers: a capture exception with a numeric code, enum numbering that starts
 * at 1, an image proxy that overrides size and info, and main-thread checks.
 */
package cameracore

import android.os.Looper
import android.util.Size
import proxy.ImageInfoAdapter

class CaptureException(@JvmField val code: Int, message: String?, cause: Throwable?) : Exception(message, cause)

object EnumSupport {
    /** The ints that stand for an enum's constants, from 1. */
    @JvmStatic
    fun constants(count: Int): IntArray = IntArray(count) { it + 1 }

    @JvmStatic
    fun ordinalOf(value: Int): Int = value - 1
}

interface ImageProxy : AutoCloseable {
    fun getWidth(): Int

    fun getHeight(): Int

    fun getImageInfo(): ImageInfoAdapter
}

/** Reports the size and info given, the rest from the image. */
class SettableImageProxy(private val image: ImageProxy, private val size: Size, private val info: ImageInfoAdapter) : ImageProxy {
    override fun getWidth(): Int = size.width

    override fun getHeight(): Int = size.height

    override fun getImageInfo(): ImageInfoAdapter = info

    override fun close() = image.close()
}

object Threads {
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun checkMainThread() = check(isMainThread()) { "Not in application's main thread" }
}
