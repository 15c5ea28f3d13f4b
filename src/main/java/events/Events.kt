/*
 * A list of listeners, and a face event with an optional-module flag. Its toString prints the flag
 * and the builder's event.
 */
package events

import com.google.android.gms.internal.mlkit_vision_face_bundled.EventBuilder

class ListenerRegistry {
    @JvmField val listeners = ArrayList<Any?>()
}

/** One face event to log; isOptionalModule is 1 for the optional module's events. */
class LogEvent(@JvmField val builder: EventBuilder, @JvmField val isOptionalModule: Int) {
    override fun toString() = "optional=${isOptionalModule == 1} ${builder.faceEvent}"
}
