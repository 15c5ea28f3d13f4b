/*
 * Holds a camera opener whose waiting threads are woken by signal(), a holder for the opener, a
 * long mapper, and a string helper.
 */
package shared

import flow.Stream

class CameraOpener(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @Volatile @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null

    /** Releases whoever waits on this opener. */
    fun signal() {
        // notifyAll needs the object's monitor, so it is taken first; without it the call would
        // throw IllegalMonitorStateException.
        synchronized(this) { (this as Object).notifyAll() }
    }
}

class OpenerHolder(@JvmField val opener: CameraOpener)

fun interface LongMapper {
    fun apply(value: Long): Any?
}

/** A stream that the caller supplies. */
interface SourceStream : Stream

/**
 * A null second argument is appended as the text null.
 */
object Strings {
    @JvmStatic
    fun concat(first: String, second: String?): String = first + second
}
