// Stand-in for ML Kit's bundled helpers: state checks, logging, ASCII case, sample rates, capture node and result matching.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.util.Log
import android.util.Rational
import requests.CompletedRequest
import results.RequestKey

/** Capture and encode sample rates. */
class be_2(@JvmField val captureRate: Int, @JvmField val encodeRate: Int) {
    companion object {
        /** The encode rate is the capture rate divided by the capture-to-encode ratio, when there is one. */
        @JvmStatic
        fun a(captureRate: Int, channelCount: Int, ratio: Rational?): be_2 =
            be_2(captureRate, if (ratio == null) captureRate else (captureRate * ratio.denominator.toLong() / ratio.numerator).toInt())
    }
}

object fe_2 {
    /** True when the completed request carries the key's tag. */
    @JvmStatic
    fun a(result: CompletedRequest, key: RequestKey?): Boolean = key != null && result.tag == key.tag
}

/** A capture node: its current request q and its pending image proxy v. */
class oa_2 {
    @JvmField var q: Any? = null
    @JvmField var v: Any? = null
}

object pc_2 {
    @JvmStatic
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun f(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun g(tag: String, message: String, error: Throwable) {
        Log.w(tag, message, error)
    }
}

object w9_2 {
    /** ASCII upper case; other characters stay. */
    @JvmStatic
    fun d(text: String): String = String(CharArray(text.length) { val c = text[it]; if (c in 'a'..'z') c - 32 else c })
}

object x9_2 {
    @JvmStatic
    fun p(condition: Boolean) = yb_2.f(null, condition)
}

object yb_2 {
    @JvmStatic
    fun f(message: Any?, condition: Boolean) {
        if (!condition) throw IllegalStateException(message?.toString())
    }
}
