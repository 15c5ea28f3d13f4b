// Stand-in for ML Kit's bundled helpers: sample rates, capture node and result matching.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Rational
import requests.CompletedRequest
import results.RequestKey

/** Capture and encode sample rates. */
class SampleRates(@JvmField val captureRate: Int, @JvmField val encodeRate: Int) {
    companion object {
        /** The encode rate is the capture rate divided by the capture-to-encode ratio, when there is one. */
        @JvmStatic
        fun resolve(captureRate: Int, channelCount: Int, ratio: Rational?): SampleRates =
            SampleRates(captureRate, if (ratio == null) captureRate else (captureRate * ratio.denominator.toLong() / ratio.numerator).toInt())
    }
}

object RequestTags {
    /** True when the completed request carries the key's tag. */
    @JvmStatic
    fun matches(result: CompletedRequest, key: RequestKey?): Boolean = key != null && result.tag == key.tag
}

/** A capture node: its current request and the image reader that tags the request's images. */
class CaptureNode {
    @JvmField var currentRequest: Any? = null
    @JvmField var imageReader: Any? = null
}
