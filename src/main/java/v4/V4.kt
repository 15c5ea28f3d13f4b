/*
 * Holds a fresh MediaCodec.CryptoInfo for one sample.
 */
package v4

import android.media.MediaCodec

class SampleCrypto {
    @JvmField val frameworkInfo = MediaCodec.CryptoInfo()
}
