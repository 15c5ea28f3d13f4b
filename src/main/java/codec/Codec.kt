/*
 * The contract for feeding a codec's input: lifecycle calls and queuing of plain or encrypted
 * buffers with timestamps.
 */
package codec

import android.os.Bundle
import v4.SampleCrypto

/** The input side of a codec. */
interface BufferQueue {
    fun flush()

    fun start()

    fun shutdown()

    fun setParameters(parameters: Bundle)

    fun queueInputBuffer(index: Int, size: Int, timeUs: Long, flags: Int)

    fun queueSecureBuffer(index: Int, info: SampleCrypto, timeUs: Long, flags: Int)
}
