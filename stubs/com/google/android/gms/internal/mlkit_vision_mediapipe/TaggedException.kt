// Stand-in for ML Kit's unchecked exception wrapper.
package com.google.android.gms.internal.mlkit_vision_mediapipe

class TaggedException(@JvmField val kind: Int, cause: Throwable) : RuntimeException(cause)
