/*
 * Camera-side types for reading images: the ImageReaderProxy contract, its image listener, and
 * TagBundle metadata carried by capture configs.
 */
package cameraimpl

import android.view.Surface
import cameracore.ImageProxy
import java.util.concurrent.Executor

class CaptureConfig(@JvmField val tagBundle: TagBundle)

interface ImageReaderProxy {
    fun getWidth(): Int

    fun getHeight(): Int

    fun getImageFormat(): Int

    fun getMaxBuffers(): Int

    fun getSurface(): Surface?

    fun acquireLatestImage(): ImageProxy?

    fun acquireNextImage(): ImageProxy?

    fun close()

    fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor)

    fun clearOnImageAvailableListener()
}

fun interface OnImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

class TagBundle(@JvmField val tagMap: Map<String, Any?>) {
    companion object {
        /**
         * One shared bundle over an empty map, for images that carry no tags.
         */
        @JvmField val EMPTY = TagBundle(emptyMap())
    }
}
