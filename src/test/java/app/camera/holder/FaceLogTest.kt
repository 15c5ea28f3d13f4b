/*
 * Checks that face detection events are logged under the FaceLog tag at most once per event within
 * about 30 seconds. Each entry carries the module version, the optional flag, the detector options
 * and the status. The version reads UNKNOWN until the logger's version task gets a result.
 */
package app.camera.holder

import com.google.android.gms.internal.mlkit_vision_face_bundled.EventStatus.NO_ERROR
import com.google.android.gms.internal.mlkit_vision_face_bundled.EventType.*
import com.google.android.gms.internal.mlkit_vision_face_bundled.FaceEventLogger
import com.google.android.gms.internal.mlkit_vision_face_bundled.FaceOptions
import com.google.mlkit.common.sdkinternal.MLTaskExecutor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FaceLogTest {
    @Test
    fun logOncePer30s() {
        // Built from the application, the holder's value is itself a TaggedHolder, which does the
        // detecting.
        val h = TaggedHolder(RuntimeEnvironment.getApplication()).value as TaggedHolder
        val off = FaceOptions(1, 0, 1, 1, false, 0.1f)
        h.detectFaces(off, ON_DEVICE_FACE_DETECT, NO_ERROR)
        // After 29 seconds, the same event with the same options is not logged again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29))
        h.detectFaces(off, ON_DEVICE_FACE_DETECT, NO_ERROR)
        (h.value as FaceEventLogger).versionTask.setResult("v7")
        // With the version task resolved to v7, this different event and its options are logged at
        // once, despite the entry 29 seconds earlier.
        h.detectFaces(FaceOptions(2, 2, 2, 2, true, 0.2f), OPTIONAL_MODULE_FACE_DETECTION_CREATE, NO_ERROR)
        // At 31 seconds after the first entry, the same event is logged again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        h.detectFaces(off, ON_DEVICE_FACE_DETECT, NO_ERROR)
        // Waiting on an empty task on the worker executor gives log writes queued there time to
        // run before the log is read.
        MLTaskExecutor.workerThreadExecutor().submit {}.get()
        // Options 1, 0, 1, 1, false and 0.1 are expected to print as this text.
        val o = "DetectorOptions(classificationMode=NO_CLASSIFICATIONS, landmarkMode=NO_LANDMARKS, " +
            "contourMode=NO_CONTOURS, performanceMode=FAST, trackingEnabled=false, minFaceSize=0.1) NO_ERROR"
        assertEquals(
            listOf(
                "ON_DEVICE_FACE_DETECT UNKNOWN optional=false $o",
                "OPTIONAL_MODULE_FACE_DETECTION_CREATE v7 optional=true DetectorOptions(classificationMode=ALL_CLASSIFICATIONS, " +
                    "landmarkMode=ALL_LANDMARKS, contourMode=ALL_CONTOURS, performanceMode=ACCURATE, trackingEnabled=true, minFaceSize=0.2) NO_ERROR",
                "ON_DEVICE_FACE_DETECT v7 optional=false $o",
            ),
            ShadowLog.getLogsForTag("FaceLog").map { it.msg },
        )
    }
}
