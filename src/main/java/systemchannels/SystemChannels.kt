/*
 * Bridges JSON method calls on the platform channel to a PlatformHandler. PlatformMethodHandler
 * picks a parser by method name and passes the parsed value to the handler's secondary listener.
 * It then replies with success, notImplemented or error. ChannelReply encodes those replies as
 * codec envelopes for the raw reply function. The rest declares the platform view requests, the
 * view handler interface, the system chrome style and the overlay names.
 */
package systemchannels

import java.nio.ByteBuffer
import messaging.JsonMethodCodec
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.bridge.PlatformHandler
import viewresize.ResizeCallback

/** The reply to one method call, encoded and handed back. */
class ChannelReply(private val codec: JsonMethodCodec, private val reply: (ByteBuffer?) -> Unit) : MethodResult {
    override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

    override fun error(code: String, message: String?, details: Any?) = reply(codec.encodeErrorEnvelope(code, message, details))

    /**
     * Not implemented is signalled by a null buffer rather than by an encoded envelope.
     */
    override fun notImplemented() = reply(null)
}

/** The caller's: told each decoded platform message. */
fun interface PlatformMessageHandler {
    fun onMessage(method: String, value: Any)
}

/** Kind 1 decodes the flutter/platform calls for the PlatformHandler in primary and hands them to its secondary. */
class PlatformMethodHandler(@JvmField val primary: Any?, @JvmField val kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val owner = primary as PlatformHandler
        // args stays untyped until a branch casts it. A wrong type throws ClassCastException,
        // which the catch below rethrows.
        val args = call.arguments
        try {
            // An unknown method returns notImplemented at once, so the secondary listener hears
            // nothing.
            val value: Any =
                when (call.method) {
                    "SystemChrome.setPreferredOrientations" -> PlatformHandler.parseRequestedOrientations(owner, args as JSONArray)
                    "SystemChrome.setEnabledSystemUIOverlays" -> PlatformHandler.parseSystemUiOverlays(owner, args as JSONArray)
                    "SystemChrome.setEnabledSystemUIMode" -> PlatformHandler.parseSystemUiMode(owner, args as String?)
                    "SystemChrome.setSystemUIOverlayStyle" -> PlatformHandler.parseSystemChromeStyle(owner, args as JSONObject)
                    else -> return result.notImplemented()
                }
            (owner.secondary as PlatformMessageHandler?)?.onMessage(call.method, value)
            // Success is sent with null even when no listener is set as secondary.
            result.success(null)
        } catch (e: Exception) {
            // Only these two exception types become an error reply, with code error and the
            // exception's message; any other exception propagates to the caller.
            if (e !is JSONException && e !is NoSuchFieldException) throw e
            result.error("error", e.message, null)
        }
    }
}

class PlatformViewCreationRequest

class PlatformViewResizeRequest(@JvmField val viewId: Int)

class PlatformViewTouch(@JvmField val viewId: Int)

/**
 * Receives the platform view operations; most of them address a view by its int id.
 */
interface PlatformViewsHandler {
    fun createPlatformView(request: PlatformViewCreationRequest)

    fun createForTextureLayer(request: PlatformViewCreationRequest): Long

    fun addPlatformViewListener(listener: PlatformViewCreationRequest)

    fun disposeView(viewId: Int)

    fun setDirection(viewId: Int, direction: Int)

    fun onTouch(event: PlatformViewTouch)

    fun clearFocus(viewId: Int)

    fun offset(viewId: Int, x: Double, y: Double)

    fun resize(request: PlatformViewResizeRequest, callback: ResizeCallback)

    fun isSurfaceControlActive(): Boolean

    fun setFlutterViewEnabled(enabled: Boolean)
}

/**
 * The colors and contrast flags may be null, but both icon brightness values are always given.
 */
data class SystemChromeStyle(
    val statusBarColor: Int?,
    val statusBarIconBrightness: Int,
    val systemStatusBarContrastEnforced: Boolean?,
    val systemNavigationBarColor: Int?,
    val systemNavigationBarIconBrightness: Int,
    val systemNavigationBarDividerColor: Int?,
    val systemNavigationBarContrastEnforced: Boolean?,
)

enum class SystemUiOverlay(@JvmField val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom"),
}

/**
 * finish appends the text and then end, and returns the whole builder's contents; a null text is
 * appended as the word null.
 */
object TextSupport {
    @JvmStatic
    fun finish(builder: StringBuilder, text: String?, end: String): String = builder.append(text).append(end).toString()
}
