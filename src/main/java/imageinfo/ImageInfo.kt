/*
 * An image's metadata: an optional tag, its tag bundle and a timestamp.
 */
package imageinfo

import cameraimpl.TagBundle

class BasicImageInfo(@JvmField val tag: Any?, @JvmField val tagBundle: TagBundle, @JvmField val timestamp: Long)
