/*
 * Records an encoder session's configure failure, and a recorder's in-progress recording, whose
 * end fields onEncodingsEnd fills in.
 */
package video

class EncoderSession {
    @JvmField var failed = false

    fun onConfigureFailed() {
        failed = true
    }
}

class VideoRecorder {
    @JvmField var inProgressRecording: Recording? = null
    @JvmField var activeSource: Any? = null
    @JvmField var pendingErrorCode = 0
    @JvmField var pendingError: Throwable? = null

    /** Ends the in-progress recording's encodings, which keeps [code] and [error]. */
    fun onEncodingsEnd(code: Int, error: Throwable?) {
        // Nothing happens when no recording is in progress.
        inProgressRecording?.apply {
            encodingsDone = true
            endCode = code
            endError = error
        }
    }

    class Recording {
        @JvmField var encodingsDone = false
        @JvmField var endCode = 0
        @JvmField var endError: Throwable? = null
    }
}
