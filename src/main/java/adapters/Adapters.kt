/*
 * Makes an image listener deliver the proxy stored with it instead of the reader that fired.
 */
package adapters

import cameraimpl.ImageReaderProxy
import cameraimpl.OnImageAvailableListener

/** Kind 9 hands the wrapping proxy in primary, not the inner reader, to the listener in secondary. */
class ListenerAdapter(@JvmField val kind: Int, @JvmField val primary: Any?, @JvmField val secondary: Any?) : OnImageAvailableListener {
    /**
     * Ignores reader. The casts fail if primary or secondary holds another type.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) =
        (secondary as OnImageAvailableListener).onImageAvailable(primary as ImageReaderProxy)
}
