/*
 * Routes binary messages by channel name to one handler per channel. Each handler answers through
 * the reply function it is given.
 */
package dart

import java.nio.ByteBuffer

typealias BinaryHandler = (message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) -> Unit

/** Delivers binary messages to the one handler of each channel. */
class DartMessenger {
    private val handlers = HashMap<String, BinaryHandler>()

    fun setMessageHandler(channel: String, handler: BinaryHandler) {
        // A later handler for the same channel replaces the earlier one.
        handlers[channel] = handler
    }

    /** Hands [message] to the channel's handler; with no handler the reply is empty. */
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val handler = handlers[channel]
        // The handler receives message unchanged, including null.
        if (handler == null) reply(null) else handler(message, reply)
    }
}
