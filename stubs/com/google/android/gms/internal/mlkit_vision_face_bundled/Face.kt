// Stand-in for ML Kit's face detection options, event logging, logs and state checks; the log service is android.util.Log.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.content.Context
import android.util.Log
import atomic.AtomicValue
import com.google.common.base.Preconditions
import com.google.mlkit.common.sdkinternal.SharedPrefManager

object Atomics {
    @JvmStatic
    fun of(value: Any?): AtomicValue = AtomicValue(value)
}

enum class ClassificationMode { NO_CLASSIFICATIONS, ALL_CLASSIFICATIONS }

enum class LandmarkMode { NO_LANDMARKS, ALL_LANDMARKS }

enum class ContourMode { NO_CONTOURS, ALL_CONTOURS }

enum class PerformanceMode { FAST, ACCURATE }

enum class EventType { ON_DEVICE_FACE_DETECT, OPTIONAL_MODULE_FACE_DETECTION_CREATE }

enum class EventStatus { NO_ERROR }

/** The options a caller asks for; modes are 1 (off or fast) or 2 (full). */
class FaceOptions(
    @JvmField val landmarkMode: Int,
    @JvmField val classificationMode: Int,
    @JvmField val contourMode: Int,
    @JvmField val performanceMode: Int,
    @JvmField val trackingEnabled: Boolean,
    @JvmField val minFaceSize: Float,
)

class OptionsBuilder {
    @JvmField var classificationMode: ClassificationMode? = null
    @JvmField var landmarkMode: LandmarkMode? = null
    @JvmField var contourMode: ContourMode? = null
    @JvmField var performanceMode: PerformanceMode? = null
    @JvmField var trackingEnabled = false
    @JvmField var minFaceSize = 0f
}

data class DetectorOptions(
    val classificationMode: ClassificationMode?,
    val landmarkMode: LandmarkMode?,
    val contourMode: ContourMode?,
    val performanceMode: PerformanceMode?,
    val trackingEnabled: Boolean,
    val minFaceSize: Float,
) {
    constructor(builder: OptionsBuilder) : this(
        builder.classificationMode, builder.landmarkMode, builder.contourMode, builder.performanceMode,
        builder.trackingEnabled, builder.minFaceSize,
    )
}

/** Holds the detector options (primary) and status (secondary) of one event. */
class FaceEvent(private val opener: shared.CameraOpener) {
    override fun toString() = "${opener.primary} ${opener.secondary}"
}

class EventBuilder {
    @JvmField var faceEvent: FaceEvent? = null
}

class LogOptions

/** The remote log service: what it is sent goes to android.util.Log. */
class LogTransport(@JvmField val context: Context, @JvmField val options: LogOptions, @JvmField val kind: Int) {
    fun send(event: Any, type: EventType, moduleName: String) {
        Log.i("FaceLog", "$type $moduleName $event")
    }
}

/** A result that is set once; it is successful once set. */
class VersionTask {
    @Volatile private var result: String? = null

    fun isSuccessful(): Boolean = result != null

    fun getResult(): Any? = result

    fun setResult(value: String) {
        result = value
    }
}

/** The face module's logger; the module's loader completes versionTask. */
class FaceEventLogger(
    @JvmField val context: Context,
    @JvmField val prefs: SharedPrefManager,
    @JvmField val transport: LogTransport,
) {
    @JvmField val versionTask = VersionTask()
    @JvmField val lastLogTimes: MutableMap<Any?, Any?> = HashMap()
    @JvmField val libraryName = "face-detection"
}

class LogTask(
    private val logger: FaceEventLogger,
    private val event: Any,
    private val type: EventType,
    private val moduleName: String,
    private val kind: Int,
) : Runnable {
    override fun run() = logger.transport.send(event, type, moduleName)
}

object Logs {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String, error: Throwable) {
        Log.w(tag, message, error)
    }

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable?) {
        Log.e(tag, message, error)
    }
}

object StateChecks {
    @JvmStatic
    fun check(message: String, condition: Boolean) = Preconditions.checkState(condition, message)
}
