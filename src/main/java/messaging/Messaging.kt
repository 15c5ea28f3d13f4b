/*
 * Carries method calls over a DartMessenger. MethodChannel registers a handler under its name.
 * That handler decodes each message with JsonMethodCodec and answers through a ChannelReply built
 * from the codec and the messenger's reply. The codec reads calls as UTF-8 JSON objects and writes
 * replies as JSON arrays.
 */
package messaging

import dart.DartMessenger
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import systemchannels.ChannelReply

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

/** A named channel of method calls on a messenger. */
class MethodChannel(private val messenger: DartMessenger, private val name: String, private val codec: JsonMethodCodec) {
    fun setMethodCallHandler(handler: MethodCallHandler) =
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(codec.decodeMethodCall(message!!), ChannelReply(codec, reply))
        }
}

/** Calls are {"method": …, "args": …}; success is [result], an error [code, message, details]; all UTF-8 JSON. */
class JsonMethodCodec private constructor() {
    fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val json = JSONObject(Charsets.UTF_8.decode(message).toString())
        // A missing args or a JSON null args becomes Kotlin null. getString throws JSONException
        // when method is absent.
        return MethodCall(json.getString("method"), json.opt("args").takeUnless { it == JSONObject.NULL })
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode(JSONArray().put(wrap(result)))

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(code).put(wrap(message)).put(wrap(details)))

    // JSON keys are strings, so a map's keys are written as text.
    private fun wrap(value: Any?): Any =
        if (value is Map<*, *>) JSONObject(value.entries.associate { it.key.toString() to wrap(it.value) })
        else JSONObject.wrap(value) ?: JSONObject.NULL

    /**
     * toByteArray encodes as UTF-8, which matches the decoder.
     */
    private fun encode(json: JSONArray): ByteBuffer = ByteBuffer.wrap(json.toString().toByteArray())

    companion object {
        @JvmField val INSTANCE = JsonMethodCodec()
    }
}
