/*
 * Wraps a BasicImageInfo and exposes its timestamp.
 */
package proxy

import imageinfo.BasicImageInfo

/** An image's info. */
class ImageInfoAdapter(@JvmField val info: BasicImageInfo) {
    fun getTimestamp(): Long = info.timestamp
}
