/*
 * Adapts an android ImageReader to ImageReaderProxy. Each call passes straight through to the
 * reader. Acquired images are wrapped in AndroidImage, which reports size and timestamp and an
 * empty tag bundle. The listener hook moves delivery onto the caller's executor and passes this
 * proxy to the listener.
 */
package imaging

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import cameracore.ImageProxy
import cameraimpl.ImageReaderProxy
import cameraimpl.OnImageAvailableListener
import cameraimpl.TagBundle
import imageinfo.BasicImageInfo
import java.util.concurrent.Executor
import proxy.ImageInfoAdapter

/** An ImageReaderProxy over an android ImageReader. */
class ProxyImageReader(private val reader: ImageReader) : ImageReaderProxy {
    override fun getWidth(): Int = reader.width

    override fun getHeight(): Int = reader.height

    override fun getImageFormat(): Int = reader.imageFormat

    override fun getMaxBuffers(): Int = reader.maxImages

    override fun getSurface(): Surface? = reader.surface

    /**
     * Returns null when no image is ready. Otherwise returns a new wrapper that owns the image, so
     * closing the wrapper closes the image.
     */
    override fun acquireLatestImage(): ImageProxy? = reader.acquireLatestImage()?.let(::AndroidImage)

    override fun acquireNextImage(): ImageProxy? = reader.acquireNextImage()?.let(::AndroidImage)

    override fun close() = reader.close()

    /** The listener runs on [executor] when an image arrives. */
    override fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor) =
        reader.setOnImageAvailableListener({ executor.execute { listener.onImageAvailable(this) } }, null)

    /**
     * Passing null for both arguments removes the listener from the reader.
     */
    override fun clearOnImageAvailableListener() = reader.setOnImageAvailableListener(null, null)

    private class AndroidImage(private val image: Image) : ImageProxy {
        override fun getWidth(): Int = image.width

        override fun getHeight(): Int = image.height

        // Builds a new info object on each call, with no tag and the image's timestamp.
        override fun getImageInfo() = ImageInfoAdapter(BasicImageInfo(null, TagBundle.EMPTY, image.timestamp))

        override fun close() = image.close()
    }
}
