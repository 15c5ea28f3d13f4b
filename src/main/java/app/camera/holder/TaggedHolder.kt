/*
 * Wraps one value in an object that serves many callback and adapter interfaces at once, and the
 * integer kind decides how that value is read. Constructors fill the value according to kind: an
 * empty collection or latch, a face event logger inside a nested holder, an atomic creation state,
 * or a reflected field. Most interface methods either return fixed numbers or forward to the cast
 * value, such as a MediaCodec, latch, opener holder, recorder or preparing period. Only onError
 * and onSuccess branch on kind. Other methods cast value without checking kind, so calling one on
 * a holder of the wrong kind throws ClassCastException.
 */
package app.camera.holder

import android.content.Context
import android.media.MediaCodec
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SparseArray
import androidx.lifecycle.TaggedRunnable
import atomic.AtomicValue
import callbacks.FutureAdapter
import camera.CameraOpenRequest
import camera.CreationState
import camera.ListenerEntry
import camera.StateOwner
import checks.Failures
import codec.BufferQueue
import collections.EmptyValue
import com.google.android.gms.internal.mlkit_vision_face_bundled.Atomics
import com.google.android.gms.internal.mlkit_vision_face_bundled.ClassificationMode
import com.google.android.gms.internal.mlkit_vision_face_bundled.ContourMode
import com.google.android.gms.internal.mlkit_vision_face_bundled.DetectorOptions
import com.google.android.gms.internal.mlkit_vision_face_bundled.EventBuilder
import com.google.android.gms.internal.mlkit_vision_face_bundled.EventStatus
import com.google.android.gms.internal.mlkit_vision_face_bundled.EventType
import com.google.android.gms.internal.mlkit_vision_face_bundled.FaceEvent
import com.google.android.gms.internal.mlkit_vision_face_bundled.FaceEventLogger
import com.google.android.gms.internal.mlkit_vision_face_bundled.FaceOptions
import com.google.android.gms.internal.mlkit_vision_face_bundled.LandmarkMode
import com.google.android.gms.internal.mlkit_vision_face_bundled.LogOptions
import com.google.android.gms.internal.mlkit_vision_face_bundled.LogTask
import com.google.android.gms.internal.mlkit_vision_face_bundled.LogTransport
import com.google.android.gms.internal.mlkit_vision_face_bundled.Logs
import com.google.android.gms.internal.mlkit_vision_face_bundled.OptionsBuilder
import com.google.android.gms.internal.mlkit_vision_face_bundled.PerformanceMode
import com.google.android.gms.internal.mlkit_vision_face_bundled.StateChecks
import com.google.android.gms.internal.mlkit_vision_mediapipe.TaggedException
import com.google.mlkit.common.sdkinternal.MLTaskExecutor
import com.google.mlkit.common.sdkinternal.SharedPrefManager
import concurrent.CompletedFuture
import concurrent.ResultCallback
import core.CameraCore
import core.StateOrdinals
import core.Threads
import drm.CryptoSettings
import drm.SessionError
import drm.SessionEvents
import events.ListenerRegistry
import events.LogEvent
import jobs.TaggedJob
import mediautil.MediaUtil
import playback.KeyCache
import playback.PreparingPeriod
import registry.LatchRunnable
import segments.SegmentLookup
import shared.CameraOpener
import shared.OpenerHolder
import source.LoadCallback
import source.LoadableSource
import source.TrackSetArray
import stream.SubscriptionCallbacks
import stream.SubscriptionHandle
import structures.EntryList
import tasks.CancelListener
import tasks.CompletionSource
import tasks.FailureListener
import tasks.SuccessListener
import tracks.Constants
import tracks.TrackSet
import v4.SampleCrypto
import versions.LibraryVersions
import video.EncoderSession
import video.VideoRecorder
import java.lang.reflect.Field
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Holds a single value whose meaning depends on [kind]; each kind only uses
// the callbacks that fit its value.
class TaggedHolder(@JvmField var value: Any?, @JvmField val kind: Int) :
    SegmentLookup,
    SubscriptionCallbacks,
    SuccessListener,
    FailureListener,
    CancelListener,
    LoadCallback,
    ResultCallback,
    BufferQueue {

    /**
     * Picks the initial value from kind alone; any kind not listed here gets a ConcurrentHashMap.
     */
    constructor(kind: Int) : this(null, kind) {
        value =
            when (kind) {
                4 -> EmptyValue.INSTANCE
                // With a count of one, a single countDown from onReady, onSuccess or onFailure
                // releases any waiter.
                8 -> CountDownLatch(1)
                12 -> KeyCache(5, 1.0f, false)
                14 -> SparseArray<Any>()
                19 -> HashSet<Any>()
                20 -> EntryList()
                else -> ConcurrentHashMap<Any, Any>()
            }
    }

    /**
     * Builds a kind 15 holder whose value is a nested kind 16 holder wrapping the face event
     * logger. detectFaces casts value directly to FaceEventLogger, so it works on the inner
     * holder, not on this outer one.
     */
    constructor(context: Context) : this(null, 15) {
        // Both enableFirelog and firelogEventType are set, so the error branch is never taken.
        val setFlags = 1 or 2
        if (setFlags == 3) {
            val options = LogOptions()
            value =
                TaggedHolder(
                    FaceEventLogger(context, SharedPrefManager(context), LogTransport(context, options, 0)),
                    16,
                )
        } else {
            // Names each missing property separately, so with both bits clear the message lists
            // both.
            val builder = StringBuilder()
            if ((setFlags and 1) == 0) {
                builder.append(" enableFirelog")
            }
            if ((setFlags and 2) == 0) {
                builder.append(" firelogEventType")
            }
            Failures.illegalState("Missing required properties:" + builder.toString())
            throw NullPointerException()
        }
    }

    /**
     * The flag is not stored, and value stays null until a caller assigns it.
     */
    constructor(kind: Int, flag: Boolean) : this(null, kind)

    /**
     * Starts the creation state at PENDING; markCreated later requires the state to have reached
     * CREATING.
     */
    constructor(owner: StateOwner) : this(Atomics.of(CreationState.PENDING), 10)

    /**
     * Turns off Java access checks on the field when the holder is constructed.
     */
    constructor(field: Field) : this(field, 24) {
        field.isAccessible = true
    }

    fun getReference(): SessionError = value as SessionError

    fun getUuid(): UUID = Constants.EMPTY_UUID

    fun getTrackType(): Int = 1

    /**
     * Ignores the position and returns the same held value for every time.
     */
    override fun getStream(positionUs: Long): SegmentUri = value as SegmentUri

    override fun getPosition(): Long = 0L

    override fun isReady(): Boolean = true

    override fun flush() {}

    override fun start() {}

    override fun shutdown() {}

    /**
     * Codec-queue holders keep a MediaCodec as value, and these three methods pass straight
     * through to it.
     */
    override fun setParameters(parameters: Bundle) {
        (value as MediaCodec).setParameters(parameters)
    }

    /**
     * The input offset is always zero, so data must start at the beginning of the buffer.
     */
    override fun queueInputBuffer(index: Int, size: Int, timeUs: Long, flags: Int) {
        (value as MediaCodec).queueInputBuffer(index, 0, size, timeUs, flags)
    }

    /**
     * Hands the codec the framework crypto info carried inside the sample crypto wrapper.
     */
    override fun queueSecureBuffer(index: Int, info: SampleCrypto, timeUs: Long, flags: Int) {
        (value as MediaCodec).queueSecureInputBuffer(index, 0, info.frameworkInfo, timeUs, flags)
    }

    /**
     * These timing methods return constants. Speed and duration offset are 1, positions are 0, the
     * ratio returns speed unchanged, and unset time is always the library's unset marker.
     */
    override fun getSpeed(diffMs: Long): Long = 1L

    override fun getBufferedPosition(timeUs: Long): Long = 0L

    override fun getDurationOffset(durationUs: Long, bufferedDurationUs: Long): Long = 1L

    override fun getPlaybackRatio(durationUs: Long, speed: Long): Long = speed

    override fun getUnsetTime(time: Long, position: Long): Long = MediaUtil.TIME_UNSET

    override fun adjustTime(time: Long, delta: Long): Long = 0L

    override fun getSeekPosition(durationUs: Long, positionUs: Long): Long = 0L

    fun getDrmSession(): CryptoSettings? = null

    suspend fun invokeSuspend() {
        // Fails before the state can move on to CREATING.
        throw NullPointerException()
    }

    fun markCreated() {
        // Valid only for kind 10 holders, whose value is the atomic state created by the
        // StateOwner constructor.
        val state = value as AtomicValue
        // CREATED is stored whatever the previous state was; only CREATING may come before it.
        if (AtomicValue.UPDATER.getAndSet(state, CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Maps each option field to a detector enum: the value 2 selects the full or accurate setting,
     * and anything else selects the off or fast one. For example, landmarkMode 1 yields
     * NO_LANDMARKS.
     */
    fun detectFaces(options: FaceOptions, type: EventType, lifecycle: EventStatus) {
        val builder = OptionsBuilder()
        builder.classificationMode =
            if (options.classificationMode == 2) ClassificationMode.ALL_CLASSIFICATIONS else ClassificationMode.NO_CLASSIFICATIONS
        builder.landmarkMode =
            if (options.landmarkMode == 2) LandmarkMode.ALL_LANDMARKS else LandmarkMode.NO_LANDMARKS
        builder.contourMode = if (options.contourMode == 2) ContourMode.ALL_CONTOURS else ContourMode.NO_CONTOURS
        builder.performanceMode =
            if (options.performanceMode == 2) PerformanceMode.ACCURATE else PerformanceMode.FAST
        builder.trackingEnabled = options.trackingEnabled
        builder.minFaceSize = options.minFaceSize
        val config = DetectorOptions(builder)

        // Only the optional-module create event is flagged 1; every other event type gets 0.
        val isOptionalModule = if (type == EventType.OPTIONAL_MODULE_FACE_DETECTION_CREATE) 1 else 0
        val engine = value as FaceEventLogger
        val versionTask = engine.versionTask
        val lastLogTimes = engine.lastLogTimes

        // Elapsed realtime is monotonic, so wall-clock changes do not affect the throttle.
        val nowTs = SystemClock.elapsedRealtime()
        // Log each event type at most once every 30 seconds.
        if (lastLogTimes[type] != null && nowTs - (lastLogTimes[type] as Long) <= 30000L) {
            // For example, a second call of the same type 20000 ms after the first returns here,
            // while one 31000 ms later logs and resets the timestamp.
            return
        }
        // The timestamp is stored before the log task is queued, so the window applies even if
        // that task later fails.
        lastLogTimes[type] = nowTs

        val eventBuilder = EventBuilder()
        // The opener carries the detector config and the lifecycle status into the face event.
        val opener = CameraOpener(9, false)
        opener.primary = config
        opener.secondary = lifecycle
        eventBuilder.faceEvent = FaceEvent(opener)
        val request = LogEvent(eventBuilder, isOptionalModule)
        // Uses the version from the version task once that task has succeeded; until then it falls
        // back to the version registered for the logger's library name.
        val optionalModuleName =
            if (versionTask.isSuccessful()) versionTask.getResult() as String
            else LibraryVersions.INSTANCE.versionOf(engine.libraryName)

        // The log task runs on the ML Kit worker executor, off the caller's thread.
        MLTaskExecutor.workerThreadExecutor().execute(
            LogTask(engine, request, type, optionalModuleName, 0),
        )
    }

    fun onDecoderInput(frame: SessionEvents) {}

    fun onMetadata(metadata: SessionEvents) {}

    /**
     * Wraps the subscription handle in a kind 3 holder, stores it as the opener's primary and
     * signals. onCancel signals with a null primary instead, so a waiter can tell the two outcomes
     * apart.
     */
    override fun onSubscribe(disposable: SubscriptionHandle) {
        val listener = TaggedHolder(disposable, 3)
        val opener = (value as OpenerHolder).opener
        opener.primary = listener
        opener.signal()
    }

    /**
     * Used by kind 8 holders, whose latch starts at one.
     */
    override fun onReady() {
        (value as CountDownLatch).countDown()
    }

    override fun onError(error: Throwable) {
        when (kind) {
            21 -> {
                // Kind 21 tears down a camera open request after the error.
                val request = value as CameraOpenRequest
                val runnable = TaggedRunnable(request, 9)

                // The runnable must run on the main thread. Off it, the work is posted and the
                // caller blocks up to 30 seconds on a latch handed to the posted wrapper.
                if (Threads.isMainThread()) {
                    runnable.run()
                } else {
                    val latch = CountDownLatch(1)
                    StateChecks.check(
                        "Unable to post to main thread",
                        Handler(Looper.getMainLooper())
                            .post(LatchRunnable(10, runnable, latch)),
                    )
                    try {
                        // A timeout throws IllegalStateException and an interruption is rethrown
                        // wrapped, so the shutdown steps below never run in either case.
                        if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                            throw IllegalStateException("Timeout to wait main thread execution")
                        }
                    } catch (e: InterruptedException) {
                        throw TaggedException(11, e)
                    }
                }

                val core = request.runtime
                val shutdownFuture =
                    if (core != null) {
                        // Drop every registry entry owned by this request.
                        val entries = core.registry.entries
                        // Compacts the list in place: k is the next write slot, each entry not
                        // owned by the request moves down to k, and j ends as the count kept. For
                        // example, owners [A, R, B, R] with request R leave A and B in slots 0 and
                        // 1, so j becomes 2.
                        var i = entries.size - 1
                        var j = 0
                        if (i >= 0) {
                            var k = 0
                            while (true) {
                                val item = entries[j]
                                if (item.owner != request) {
                                    if (k != j) entries[k] = item
                                    k++
                                }
                                if (j == i) break
                                j++
                            }
                            j = k
                        }
                        // Removes the leftover tail from the last index back down to j, so no
                        // removal shifts later elements.
                        if (j < entries.size) {
                            i = entries.size - 1
                            if (j <= i) {
                                while (true) {
                                    entries.removeAt(i)
                                    if (i == j) break
                                    i--
                                }
                            }
                        }
                        val runtime = request.runtime as CameraCore
                        val lock = runtime.lock
                        // The state is read and changed under the runtime lock so that concurrent
                        // init or shutdown code sees one consistent state.
                        synchronized(lock) {
                            val handler = runtime.handler
                            // Drops pending retries posted with this token before choosing how to
                            // shut down.
                            handler.removeCallbacksAndMessages("retry_token")
                            // Ordinal 0 finishes at once with an already-completed future, and 1
                            // refuses shutdown during initialization. Ordinals 2 and 3 cancel the
                            // init task and start a shutdown job, and any other ordinal reuses the
                            // stored shutdown task.
                            when (StateOrdinals.ordinalOf(runtime.state)) {
                                0 -> {
                                    runtime.state = 5
                                    CompletedFuture.EMPTY
                                }
                                1 -> throw IllegalStateException(
                                    "CameraX could not be shutdown when it is initializing.",
                                )
                                2, 3 -> {
                                    runtime.state = 5
                                    CameraCore.cancel(runtime.initTask)
                                    runtime.shutdownTask =
                                        FutureAdapter.create(
                                            TaggedJob(
                                                runtime,
                                                16,
                                            ),
                                        )
                                    runtime.shutdownTask!!
                                }
                                else -> runtime.shutdownTask!!
                            }
                        }
                    } else CompletedFuture.EMPTY
                // The request's own fields are reset under its lock, after the runtime lock has
                // been released.
                val requestLock = request.lock
                synchronized(requestLock) {
                    request.pendingInit = null
                    request.pendingShutdown = shutdownFuture
                    request.cameraMap.clear()
                    request.cameraSet.clear()
                }
                // Configuration is cleared last, once pending futures, the camera map and the
                // camera set have been reset.
                request.configure(null, null)
            }

            26 -> {
                // Kind 26 reports an encoding failure to the video recorder.
                val recorder = value as VideoRecorder
                StateChecks.check(
                    "In-progress recording shouldn't be null",
                    recorder.inProgressRecording != null,
                )
                // Skips the report when the in-progress recording already marks its encodings as
                // done.
                if (!recorder.inProgressRecording!!.encodingsDone) {
                    Logs.debug(
                        "Recorder",
                        "Encodings end with error: $error",
                    )
                    // Passes code 8 when there is no active source and 6 otherwise, together with
                    // the error.
                    recorder.onEncodingsEnd(
                        if (recorder.activeSource == null) 8 else 6,
                        error,
                    )
                }
            }

            else -> {
                // Any other kind is treated as an encoder session and told that configuration
                // failed.
                Logs.error("VideoEncoderSession", "VideoEncoder configuration failed.", error)
                (value as EncoderSession).onConfigureFailed()
            }
        }
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            // Kind 7 holds another holder whose value is a completion source; its task is
            // completed and the result is discarded.
            7 -> {
                ((value as TaggedHolder).value as CompletionSource)
                    .task
                    .complete()
            }
            8 -> (value as CountDownLatch).countDown()
            // Kind 21 does nothing on success; only an error tears the request down.
            21 -> {}
            26 -> {
                Logs.debug("Recorder", "Encodings end successfully.")
                val recorder = value as VideoRecorder
                // A successful end still passes on whatever error code and error the recorder has
                // stored as pending.
                recorder.onEncodingsEnd(recorder.pendingErrorCode, recorder.pendingError)
            }
        }
    }

    /**
     * Forwards the period itself to its callback, not the track source that was passed in.
     */
    override fun onTrackSelected(track: LoadableSource) {
        val period = value as PreparingPeriod
        period.callback.onTrackSelected(period)
    }

    /**
     * Retained listeners stay registered. Others are removed while holding the list's monitor, so
     * the removal does not race other code that locks the same list.
     */
    fun removeListener(listener: ListenerEntry) {
        if (!listener.retained) {
            val listeners = (value as ListenerRegistry).listeners
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }
    }

    override fun onCancel() {
        val opener = (value as OpenerHolder).opener
        opener.primary = null
        opener.signal()
    }

    override fun onComplete() {}

    /**
     * Failure releases the latch just as success does, so the latch alone cannot tell a waiter
     * which one happened.
     */
    override fun onFailure(error: Exception) {
        (value as CountDownLatch).countDown()
    }

    /**
     * Each prepared wrapper calls this once, and only the call that brings pendingCount to zero or
     * below builds the tracks. For example, with three wrappers the first two calls return early
     * and the third proceeds.
     */
    fun finishSetup() {
        val period = value as PreparingPeriod
        if (--period.pendingCount > 0) return
        // The first pass sizes the array as the sum of every wrapper's track count, and the second
        // copies tracks in wrapper order. For example, wrappers with 2 and 3 tracks fill slots 0–1
        // and 2–4.
        var totalTypes = 0
        for (renderer in period.wrappers) {
            renderer.checkPrepared()
            totalTypes += renderer.tracks.length
        }
        val trackGroups = arrayOfNulls<TrackSet>(totalTypes)
        var index = 0
        for (renderer in period.wrappers) {
            renderer.checkPrepared()
            val count = renderer.tracks.length
            for (i in 0 until count) {
                renderer.checkPrepared()
                trackGroups[index] = renderer.tracks.get(i)
                index++
            }
        }
        // The tracks are assigned before the callback runs, so onPrepared can read them.
        period.tracks = TrackSetArray(trackGroups)
        period.callback.onPrepared(period)
    }
}
