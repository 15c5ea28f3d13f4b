/*
 * Routes localization channel calls through one PlatformHandler built around this holder. The
 * holder also exposes the secondary of the PlatformHandler in primary as target, and it fails with
 * ClassCastException when primary holds anything else.
 */
package support

import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import platform.bridge.PlatformHandler

/** Kind 27 answers the localization channel of the PlatformHandler in primary through one handler of its own. */
class CallbackHolder(@JvmField val primary: Any?, @JvmField val kind: Int) : MethodCallHandler {
    /** The caller's Provider, set as secondary of the channel's PlatformHandler, or null. */
    val target: Any?
        get() = (primary as PlatformHandler).secondary

    // Made once, so its cached map lasts between calls.
    private val handler = PlatformHandler(this)

    override fun onMethodCall(call: MethodCall, result: MethodResult) = handler.onMethodCall(call, result)
}
