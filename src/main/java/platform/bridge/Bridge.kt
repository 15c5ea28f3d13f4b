/*
 * Restores saved values into a session. DefaultBundleReceiver copies the nested bundle stored
 * under the session's key into session.values, then signals the callback.
 */
package platform.bridge

import android.os.Bundle
import player.RestoreCallback

interface BundleReceiver {
    fun restore(session: ReceiverSession, bundle: Bundle?, callback: RestoreCallback)
}

/** Gives a session back the values that a saved bundle holds under its key. */
class DefaultBundleReceiver : BundleReceiver {
    override fun restore(session: ReceiverSession, bundle: Bundle?, callback: RestoreCallback) {
        // A null bundle or a missing key copies nothing, and the callback still runs.
        bundle?.getBundle(session.key)?.let(session.values::putAll)
        callback.onRestored()
    }
}

class ReceiverSession(@JvmField val key: String) {
    @JvmField val values = Bundle()
}
