/*
 * Bridges many unrelated Android, media and Flutter callbacks through one class, whose two untyped
 * slots, primary and secondary, hold whatever collaborators the chosen constructor stores; kind
 * picks the branch wherever one method serves several roles. Methods cast the slots back to the
 * types they expect, so a method works only on an instance built by the matching constructor. The
 * flows include routing platform-view calls between a newer and a legacy controller, wrapping an
 * image reader so acquired images carry a pending request's tag, handling RTSP describe and pause
 * replies, filling encoder input buffers with audio, binding SQL arguments, and parsing
 * platform-channel JSON. State is shared across calls: wrapImageProxy consumes the pending request
 * kept in secondary, and onFailure for kind 21 clears that slot on another handler when its
 * request is aborted.
 */
package platform.bridge

import actionmode.CallbackWrapper
import adapters.ListenerAdapter
import android.content.res.AssetManager
import android.media.MediaCodec
import android.os.Bundle
import android.util.ArrayMap
import android.util.Pair
import android.util.Rational
import android.util.Size
import android.view.Menu
import android.view.Surface
import android.view.SurfaceView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import appcompat.AnimationEndListener
import appcompat.CompatDelegate
import audio.AudioSource
import audio.AudioStream
import audio.AudioStreamException
import cameracore.CaptureException
import cameracore.EnumSupport
import cameracore.ImageProxy
import cameracore.SettableImageProxy
import cameracore.Threads
import cameraimpl.CaptureConfig
import cameraimpl.ImageReaderProxy
import cameraimpl.OnImageAvailableListener
import cameraimpl.TagBundle
import capture.CaptureError
import capture.CaptureOutput
import capture.ProcessingRequest
import capture.RequestState
import capture.RequestSubmitter
import collect.CapacityMath
import collect.Checks
import collect.ImmutableLists
import collectors.Condition
import collectors.ForwardingCollector
import com.google.android.gms.internal.mlkit_vision_face_bundled.CaptureNode
import com.google.android.gms.internal.mlkit_vision_face_bundled.Logs
import com.google.android.gms.internal.mlkit_vision_face_bundled.RequestTags
import com.google.android.gms.internal.mlkit_vision_face_bundled.SampleRates
import com.google.common.base.Ascii
import com.google.common.base.Preconditions
import common.ValueBundle
import creation.Extras
import dart.DartMessenger
import encoding.BufferProvider
import encoding.EncoderTask
import encoding.FutureCallback
import encoding.InputBuffer
import encoding.PendingBuffer
import errors.Failures
import extractor.DiscardingTrackOutput
import extractor.ExtractorOutput
import extractor.SeekMap
import extractor.TrackOutput
import filters.ValueFilter
import flow.ChangeCollector
import flow.Stream
import flow.StreamCollector
import flow.StreamErrors
import flowinternal.AbortException
import flowinternal.SafeStreamCollector
import imageinfo.BasicImageInfo
import imaging.ProxyImageReader
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsController2
import io.flutter.view.AccessibilityBridge
import io.flutter.view.FlutterCallbackInformation
import java.nio.Buffer
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Executor
import jvminternal.MutableRef
import keys.KeyboardState
import kotlin.coroutines.coroutineContext
import loaders.LoaderViewModel
import mediautil.MediaLog
import mediautil.MediaUtil
import menus.MenuCore
import menus.MenuWrapper
import messaging.JsonMethodCodec
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodChannel
import messaging.MethodResult
import modes.CompatActionMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import parsing.ParserException
import player.PositionSource
import player.RestoreCallback
import playback.PositionTracker
import provision.Provider
import proxy.ImageInfoAdapter
import requests.CompletedRequest
import resolvers.AudioSourceResolver
import resolvers.BrightnessParser
import results.RequestKey
import results.ResultFuture
import results.ResultObserver
import rtsp.MediaDescription
import rtsp.PeriodTask
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspMediaPeriod
import rtsp.RtspMediaTrack
import rtsp.RtspSource
import rtsp.SessionDescription
import rtsp.SessionTiming
import rtsp.TrackLoader
import samples.SampleQueue
import shared.LongMapper
import shared.SourceStream
import shared.Strings
import sqlite.SqlProgram
import sqlite.SqlQuery
import state.BundleRestorer
import support.CallbackHolder
import systemchannels.PlatformMethodHandler
import systemchannels.PlatformViewCreationRequest
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch
import systemchannels.PlatformViewsHandler
import systemchannels.SystemChromeStyle
import systemchannels.SystemUiOverlay
import systemchannels.TextSupport
import app.task.DispatchTask
import util.Supplier
import viewcompat.ViewAnimations
import viewresize.ResizeCallback

/** Shared implementation of several callbacks; [kind] selects which behaviour applies. */
class PlatformHandler : PositionTracker, Stream, Supplier, ExtractorOutput, PlatformViewsAccessibilityDelegate, PlatformViewsHandler, BundleRestorer,
	ResultObserver, SqlQuery, FutureCallback, ImageReaderProxy, MethodCallHandler {
	/**
	 * Selects the branch in onSuccess, onFailure, collect and toString, and records which
	 * constructor built the instance.
	 */
	val kind: Int
	/**
	 * Meaning depends on the constructor: a channel, image reader, controller, upstream stream,
	 * SQL text, track type array and so on; a cast to the wrong type throws ClassCastException.
	 */
	var primary: Any? = null
	/**
	 * Second collaborator, typed per constructor like primary; for the image reader role it holds
	 * the pending ProcessingRequest that the next wrapped image consumes.
	 */
	var secondary: Any? = null
	/**
	 * Kind 29 registers on the "flutter/platform" channel and any other kind on
	 * "flutter/localization", both with the JSON codec; the channel is stored in primary before
	 * its handler is attached.
	 */
	constructor(binaryMessenger: DartMessenger, kind: Int) {
		this.kind = kind
		when (kind) {
			29 -> {
				val handler = PlatformMethodHandler(this, 1)
				val channel = MethodChannel(binaryMessenger, "flutter/platform", JsonMethodCodec.INSTANCE)
				this.primary = channel
				channel.setMethodCallHandler(handler)
			}
			else -> {
	            val handler = CallbackHolder(this, 27)
	            val channel = MethodChannel(binaryMessenger, "flutter/localization", JsonMethodCodec.INSTANCE)
	            this.primary = channel
	            channel.setMethodCallHandler(handler)
	        }
		}
	}

	/**
	 * Stores both slots as given, so the caller's argument order decides what each method later
	 * casts.
	 */
	constructor(kind: Int, primary: Any?, secondary: Any?) {
		this.kind = kind
		this.primary =
			primary
		this.secondary =
			secondary
	}

	/**
	 * Same assignment as the three-argument constructor with the parameter order reversed; the
	 * flag is not stored.
	 */
	constructor(secondary: Any?, primary: Any?, kind: Int, flag: Boolean) {
		this.kind = kind
		this.secondary =
			secondary
		this.primary =
			primary
	}

	/**
	 * Kind 27 serves keyboard-state calls; primary starts as an empty map, which onMethodCall
	 * returns until a keyboard state has been read.
	 */
	constructor(state: CallbackHolder) {
		kind = 27
		this.secondary =
			state

		// The empty map is the reply sent when the holder has no target.
		val map: MutableMap<*, *> = HashMap<Any, Any>()
		primary = map
	}

	/**
	 * Kind 13 feeds get(), which passes the rational to the sample-rate resolver.
	 */
	constructor(resolver: AudioSourceResolver, rational: Rational) {
		kind = 13
		this.primary =
			resolver

		secondary = rational
	}

	/**
	 * Kind 18 keeps the owner for toString and fetches a LoaderViewModel from the store into
	 * secondary.
	 */
	constructor(owner: LifecycleOwner, store: ViewModelStore) {
		kind = 18
		this.primary =
			owner

		val extras = Extras.EMPTY

		val provider = Provider(
			store,
			LoaderViewModel.FACTORY,
			extras
		)

		val modelClass = LoaderViewModel::class
		// qualifiedName is null for local and anonymous classes, which is the case that throws
		// below.
		val key = modelClass.qualifiedName
		if (key != null) {
			// The lookup key joins the default-key prefix with the model class's qualified name.
			this.secondary =
				provider.get(
					"androidx.lifecycle.ViewModelProvider.DefaultKey:$key", modelClass
				) as LoaderViewModel
		} else {
			Failures.illegalArgument("Local and anonymous classes can not be ViewModels")
			throw NullPointerException()
		}
	}

	/**
	 * Kind 22 wraps this reader; the ImageReaderProxy methods delegate to it.
	 */
	constructor(reader: ProxyImageReader) {
		kind = 22
		this.primary =
			reader
	}

	constructor(kind: Int) {
		this.kind = kind
	}

	/**
	 * Kind 4 makes collect wrap the upstream in a ChangeCollector driven by this action.
	 */
	constructor(upstream: Stream, action: suspend (Any?) -> Any?) {
		kind = 4
		this.primary =
			upstream

		this.secondary = action
	}

	/**
	 * Kind 1 keeps the bundle path and callback information that toString prints; the asset
	 * manager is not kept.
	 */
	constructor(assets: AssetManager, path: String, info: FlutterCallbackInformation) {
		kind = 1
		this.primary =
			path

		this.secondary = info
	}

	/**
	 * Kind 9 keeps the RTSP client in secondary for the describe and pause handlers, and primary
	 * holds a handler that MediaUtil creates.
	 */
	constructor(client: RtspClient) {
		kind = 9
		this.secondary =
			client

		this.primary =
			MediaUtil.createHandler(null)
	}

	companion object {
		@JvmStatic
		fun parseRequestedOrientations(handler: PlatformHandler, requestedOrientations: JSONArray): Int {
			var requestedOrientationFlags = 0
			var lowestRequestedOrientation = 0
			var i = 0
			while (i < requestedOrientations.length()) {
				val encodedOrientation = requestedOrientations.getString(i)

				var match = false

				// The four constants are compared in turn against the encoded name; the first
				// equal one sets its bit and stops the search.
				for (orientationToAdjust in EnumSupport.constants(4)) {
					val expected = when (orientationToAdjust) {
						1 -> "DeviceOrientation.portraitUp"
						2 -> "DeviceOrientation.portraitDown"
						3 -> "DeviceOrientation.landscapeLeft"
						4 -> "DeviceOrientation.landscapeRight"
						else -> throw NullPointerException()
					}
					if (expected == encodedOrientation) {
						match = true

						// The ordinal selects the bit: 0 sets 1, 1 sets 4, 2 sets 2, 3 sets 8; a
						// name repeated in the list sets the same bit again and changes nothing.
						when (EnumSupport.ordinalOf(orientationToAdjust)) {
							0 -> requestedOrientationFlags = requestedOrientationFlags or 1
							1 -> requestedOrientationFlags = requestedOrientationFlags or 4
							2 -> requestedOrientationFlags = requestedOrientationFlags or 2
							3 -> requestedOrientationFlags = requestedOrientationFlags or 8
						}
						// The first matched orientation decides between several allowed ones
						if (lowestRequestedOrientation == 0) {
							// After the first match the flag set holds just that one bit, so this
							// records the bit of the first listed orientation.
							lowestRequestedOrientation = requestedOrientationFlags
						}
						break
					}
				}
				if (!match) {
					throw NoSuchFieldException(
						Strings.concat(
							"No such DeviceOrientation: ", encodedOrientation
						)
					)
				}
				i++
			}
			if (requestedOrientationFlags != 0) {
				// Single bits and certain combinations map straight to a result; sets with several
				// bits defer to the first listed one, and anything unmatched falls through to 1.
				when (requestedOrientationFlags) {
					2 ->
						return 0

					// Example: bits 1 then 2 give set 3 and first bit 1; first bit 1 is not 2, 4
					// or 8, so the inner when yields nothing and the method returns 1.
					3, 6, 7, 9, 12, 13, 14 -> {
						when (lowestRequestedOrientation) {
							2 -> return 0
							4 -> return 9
							8 -> return 8
						}
					}

					4 ->
						return 9

					5 ->
						return 12

					8 ->
						return 8

					10 ->
						return 11

					11 ->
						return 2

					15 ->
						return 13
				}
				return 1
			} else {
				// No orientation was requested at all.
				return -1
			}
		}

		@JvmStatic
		@Throws(NoSuchFieldException::class, JSONException::class)
		fun parseSystemUiOverlays(handler: PlatformHandler, overlays: JSONArray): ArrayList<SystemUiOverlay> {
			val overlaysToShow = arrayListOf<SystemUiOverlay>()
			var i = 0
			while (i < overlays.length()) {
				val overlay: String = overlays.getString(i)
				var match = false
				for (overlayToCheck in SystemUiOverlay.values()) {
					if (overlayToCheck.encodedName == overlay) {
						match = true
						// Only ordinals 0 and 1 add an entry; a match on any other ordinal is
						// accepted but adds nothing.
						when (overlayToCheck.ordinal) {
							0 -> {
								overlaysToShow.add(SystemUiOverlay.TOP_OVERLAYS)
							}

							1 -> {
								overlaysToShow.add(SystemUiOverlay.BOTTOM_OVERLAYS)
							}
						}
						break
					}
				}
				if (!match) {
					throw NoSuchFieldException(
						Strings.concat(
							"No such SystemUiOverlay: ", overlay
						)
					)
				}
				i++
			}
			return overlaysToShow
		}

		@JvmStatic
		fun parseSystemUiMode(handler: PlatformHandler, mode: String?): Int {
			for (modeToCompareWith in EnumSupport.constants(4)) {
				val target = when (modeToCompareWith) {
					1 -> "SystemUiMode.leanBack"
					2 -> "SystemUiMode.immersive"
					3 -> "SystemUiMode.immersiveSticky"
					4 -> "SystemUiMode.edgeToEdge"
					else -> throw NullPointerException()
				}
				if (target == mode) {
					return when (EnumSupport.ordinalOf(modeToCompareWith)) {
						0 -> 1
						1 -> 2
						2 -> 3
						else -> 4
					}
				}
			}
			throw NoSuchFieldException(
				Strings.concat(
					"No such SystemUiMode: ", mode
				)
			)
		}

		@JvmStatic
		@Throws(JSONException::class)
		fun parseSystemChromeStyle(handler: PlatformHandler, systemChromeStyle: JSONObject): SystemChromeStyle {
			// Absent colors and contrast flags stay null, while absent icon brightness values
			// become 0.
			val statusBarColor = if (systemChromeStyle.isNull("statusBarColor")) null else systemChromeStyle.getInt(
				"statusBarColor"
			)
			val statusBarIconBrightness =
				if (systemChromeStyle.isNull("statusBarIconBrightness")) 0 else BrightnessParser.parse(
					systemChromeStyle.getString("statusBarIconBrightness")
				)
			val systemStatusBarContrastEnforced =
				if (systemChromeStyle.isNull("systemStatusBarContrastEnforced")) null else (systemChromeStyle.getBoolean(
					"systemStatusBarContrastEnforced"
				))
			val systemNavigationBarColor = if (systemChromeStyle.isNull("systemNavigationBarColor")) null else systemChromeStyle.getInt(
				"systemNavigationBarColor"
			)
			val systemNavigationBarIconBrightness =
				if (systemChromeStyle.isNull("systemNavigationBarIconBrightness")) 0 else BrightnessParser.parse(
					systemChromeStyle.getString("systemNavigationBarIconBrightness")
				)
			val systemNavigationBarDividerColor =
				(if (systemChromeStyle.isNull("systemNavigationBarDividerColor")) null else systemChromeStyle.getInt(
					"systemNavigationBarDividerColor"
				))
			val systemNavigationBarContrastEnforced =
				(if (systemChromeStyle.isNull("systemNavigationBarContrastEnforced")) null else systemChromeStyle.getBoolean(
					"systemNavigationBarContrastEnforced"
				))

			return SystemChromeStyle(
				statusBarColor,
				statusBarIconBrightness,
				systemStatusBarContrastEnforced,
				systemNavigationBarColor,
				systemNavigationBarIconBrightness,
				systemNavigationBarDividerColor,
				systemNavigationBarContrastEnforced
			)
		}
	}

	/**
	 * The ImageReaderProxy methods of kind 22 pass straight to the wrapped reader; only
	 * acquireNextImage and acquireLatestImage change the result.
	 */
	override fun getMaxBuffers(): Int {
		val reader = this.primary as ProxyImageReader
		return reader.getMaxBuffers()
	}

	override fun addPlatformViewListener(listener: PlatformViewCreationRequest) {
		val controller = this.primary as PlatformViewsController
		controller.channelHandler.addPlatformViewListener(listener)
	}

	/**
	 * A view that the newer controller holds goes to its channel handler, and any other view goes
	 * to the legacy controller's. setDirection, onTouch and clearFocus route the same way.
	 */
	override fun disposeView(viewId: Int) {
		val controller = this.secondary as PlatformViewsController2
		val view = controller.getPlatformViewById(viewId)
		if (view != null) {
			controller.channelHandler.disposeView(viewId)
		} else {
			val legacyController = this.primary as PlatformViewsController
			legacyController.channelHandler.disposeView(viewId)
		}
	}

	override fun acquireNextImage(): ImageProxy? {
		val reader = this.primary as ProxyImageReader
        val nextImage = reader.acquireNextImage()

		return wrapImageProxy(nextImage)
	}

	/**
	 * A newer controller without a FlutterJNI reports false rather than failing.
	 */
	override fun isSurfaceControlActive(): Boolean {
        val controller = this.secondary as PlatformViewsController2
        val flutterJni: FlutterJNI = controller.flutterJNI ?: return false
        return flutterJni.IsSurfaceControlEnabled()
	}

	/**
	 * Copies the image into a SettableImageProxy of the same size and timestamp, whose tags come
	 * from the pending request in secondary if one exists.
	 */
	fun wrapImageProxy(
        imageProxy: ImageProxy?
    ): SettableImageProxy? {
        // A null image returns early, so a pending request stays in place for the next image.
        if (imageProxy == null) {
            return null
        }
        val tagBundle: TagBundle
        if (this.secondary as ProcessingRequest? == null) {
            tagBundle = TagBundle.EMPTY
        } else {
            val request = this.secondary as ProcessingRequest
            // Tags the image with the request's key and its first stage id
            val pair = Pair(request.tagKey, request.stageIds.get(0))
            val map = ArrayMap<String, Any?>()
            map.put(pair.first, pair.second)
            tagBundle = TagBundle(map)
        }
        // Clearing the request here means only the first image after a request carries its tag;
        // later images get the empty bundle.
        this.secondary = null
        return SettableImageProxy(
            imageProxy,
            Size(imageProxy.getWidth(), imageProxy.getHeight()),
            ImageInfoAdapter(BasicImageInfo(null, tagBundle, imageProxy.getImageInfo().getTimestamp()))
        )
    }

	/**
	 * Handles an RTSP DESCRIBE reply whose secondary is the session description and primary its
	 * headers, turning each supported media section into a loading track.
	 */
	fun onDescribeResponse(response: PlatformHandler) {
		val client = this.secondary as RtspClient
		var timing = SessionTiming.DEFAULT
		val range = (response.secondary as SessionDescription).attributes.get("range")
		// Without a range attribute the default timing is used; a range that fails to parse fails
		// the session before any track is created.
		if (range != null) {
			try {
				timing = SessionTiming.parse(range)
			} catch (e: ParserException) {
				client.listener.onSessionFailed("SDP format error.", e)
				return
			}
		}
		val uri = client.uri
		// The track array starts with capacity 4 and grows through expandedCapacity only when it
		// is full.
		Checks.checkNonnegative(4, "initialCapacity")
		var tracks = arrayOfNulls<Any>(4)
		var index = 0
		var trackCount = 0
		while (true) {
			val mediaDescriptions = (response.secondary as SessionDescription).mediaDescriptions
			if (index >= mediaDescriptions.count) {
				break
			}
			val description = mediaDescriptions.get(index) as MediaDescription
			// Only encodings with a known payload reader become tracks
			val supported = when (Ascii.toUpperCase(description.rtpMapAttribute.mediaEncoding)) {
				"MPEG4-GENERIC", "L8", "AC3", "AMR", "L16", "VP8", "VP9", "H264", "H265", "OPUS",
				"PCMA", "PCMU", "MP4A-LATM", "AMR-WB", "MP4V-ES", "H263-1998", "H263-2000" -> true
				else -> false
			}
			// Unsupported sections are skipped, so trackCount can fall behind index and track ids
			// follow the filtered order, not the SDP order.
			if (supported) {
				val track = RtspMediaTrack(response.primary as RtspHeaders?, description, uri)
				val needed = trackCount + 1
				val capacity = CapacityMath.expandedCapacity(tracks.size, needed)
				if (capacity > tracks.size) {
					tracks = Arrays.copyOf(tracks, capacity)
				}
				tracks[trackCount] = track
				trackCount = needed
			}
			index++
		}
		// Only the first trackCount slots become the list, leaving the unused tail of the array
		// out.
		val trackList = ImmutableLists.fromArray(trackCount, tracks)
		val empty = trackList.isEmpty()
		val listener = client.listener
		if (empty) {
			// A description with no supported encoding fails the session and starts no loader.
			listener.onSessionFailed("No playable track.", null)
			return
		}
		val stopTimeMs = timing.stopTimeMs
		val period = listener.period
		var trackId = 0
		while (trackId < trackList.count) {
			val track = trackList.get(trackId) as RtspMediaTrack
			// Each track gets a loader wrapper registered on the period and starts loading at once
			// with the period's shared callback.
			val wrapper = TrackLoader(period, track, trackId, period.dataChannelFactory)
			period.loaderWrappers.add(wrapper)
			val loadable = wrapper.loadInfo.loadable
			val callback = period.loadCallback
			wrapper.loader.startLoading(loadable, callback, 0)
			trackId++
		}
		val source = period.timelineHolder.source as RtspSource
		// Duration is the stop time minus the start time, converted from milliseconds to
		// microseconds.
		source.durationUs = MediaUtil.msToUs(stopTimeMs - timing.startTimeMs)
		// An unset stop time marks the source live and not seekable; a known one marks it seekable
		// and not live.
		source.seekable = stopTimeMs != MediaUtil.TIME_UNSET
		source.live = stopTimeMs == MediaUtil.TIME_UNSET
		source.placeholder = false
		source.refreshTimeline()
		// Set last, after the timeline refresh, once every loader has started.
		client.tracksReady = true
	}

	/**
	 * Passes the destroy to the wrapped callback, then hides the action mode bar and clears the
	 * delegate's action mode.
	 */
	fun onDestroyActionMode(mode: CompatActionMode) {
		val wrapper = this.primary as CallbackWrapper
		wrapper.wrappedCallback.onDestroyActionMode(wrapper.getActionModeWrapper(mode))
		val delegate = this.secondary as CompatDelegate
		if (delegate.actionModePopup != null) {
			// Removes any pending show of the popup so it cannot appear after the mode has ended.
			delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
		}
		if (delegate.actionModeView != null) {
			val running = delegate.fadeAnimator
			if (running != null) {
				// The running fade is cancelled first so the new fade-out is the only animator
				// stored in fadeAnimator.
				running.cancel()
			}
			val fadeOut = ViewAnimations.animate(delegate.actionModeView)
			fadeOut.alpha(0.0f)
			delegate.fadeAnimator = fadeOut
			fadeOut.setListener(AnimationEndListener(this, 2))
		}
		delegate.actionMode = null
		val subDecor = delegate.subDecor
		subDecor.requestApplyInsets()
		delegate.refreshBackCallback()
	}

	/**
	 * Handles a PAUSE reply: the client must be in state 2 and moves to state 1.
	 */
	fun onPauseResponse() {
		val client = this.secondary as RtspClient
		Preconditions.checkState(client.state == 2)
		client.state = 1
		client.pausePending = false
		val pendingSeekPositionUs = client.pendingSeekPositionUs
		// A seek that arrived during the pause restarts playback from that position, converted
		// from microseconds to milliseconds.
		if (pendingSeekPositionUs != MediaUtil.TIME_UNSET) {
			client.startPlayback(MediaUtil.usToMs(pendingSeekPositionUs))
		}
	}

	/**
	 * Insets are requested first, then the wrapped callback gets this mode and a MenuWrapper for
	 * the menu.
	 */
	fun onPrepareActionMode(mode: CompatActionMode, menu: Menu): Boolean {
		val subDecor = (this.secondary as CompatDelegate).subDecor
		subDecor.requestApplyInsets()
		val wrapper = this.primary as CallbackWrapper
		val callback = wrapper.wrappedCallback
		val actionMode = wrapper.getActionModeWrapper(mode)
		val menus = wrapper.menus
		// The wrapper is cached per menu in wrapper.menus, so repeated prepares for one menu reuse
		// a single MenuWrapper.
		var wrappedMenu = menus.get(menu)
		if (wrappedMenu == null) {
			wrappedMenu = MenuWrapper(wrapper.context, menu as MenuCore)
			menus.put(menu, wrappedMenu)
		}
		return callback.onPrepareActionMode(actionMode, wrappedMenu)
	}

	/**
	 * primary holds track types and secondary the sample queues at the same indexes; the first
	 * index whose type matches wins.
	 */
	fun trackForType(type: Int): TrackOutput {
		var index = 0
		while (true) {
			val trackTypes = this.primary as IntArray
			if (index >= trackTypes.size) {
				break
			}
			if (type == trackTypes[index]) {
				return (this.secondary as Array<SampleQueue>)[index]
			}
			index++
		}
		// An unmatched type is logged and answered with a discarding output, so its samples are
		// dropped rather than failing.
		MediaLog.warn("BaseMediaChunkOutput", "Unmatched track of type: $type")
		return DiscardingTrackOutput()
	}

	override fun onSuccess(result: Any?) {
		when (this.kind) {
			// Audio buffer arrived: fill it from the audio stream only while sending and only if
			// the provider that issued it is still the source's current one; otherwise the buffer
			// is cancelled.
			8 -> {
				val inputBuffer = result as InputBuffer
				val source = this.secondary as AudioSource
				val sending = source.sending
				val silentStream = source.silentStream
				var stream: AudioStream = silentStream
				val audioStream = source.audioStream
				if (sending && source.bufferProvider === (this.primary as BufferProvider?)) {
					// While retrying, the real stream is restarted once retryIntervalNs has passed
					// since retryStartNs; success stops the silent stream and failure restarts the
					// timer.
					if (source.retrying) {
						Preconditions.checkState(source.retryStartNs > 0L)
						if (System.nanoTime() - source.retryStartNs >= source.retryIntervalNs) {
							Preconditions.checkState(source.retrying)
							try {
								audioStream.start()
								Logs.debug("AudioSource", "Retry start AudioStream succeed")
								silentStream.stop()
								silentStream.started.set(false)
								source.retrying = false
							} catch (e: AudioStreamException) {
								Logs.warn("AudioSource", "Retry start AudioStream failed", e)
								source.retryStartNs = System.nanoTime()
							}
						}
					}
					// The silent stream stays the reader until a retry succeeds.
					if (!source.retrying) {
						stream = audioStream
					}
					// A buffer already submitted or cancelled must not be filled again, so that
					// case throws.
					if (!inputBuffer.finished.get()) {
						val buffer = inputBuffer.byteBuffer
						val packet = stream.read(buffer)
						val size = packet.sizeInBytes
						val timestampNs = packet.timestampNs
						if (size > 0) {
							if (source.muted) {
								// Overwrite the read data with silence
								val zeroBytes = source.zeroBytes
								// The zero array is grown lazily and reused; it only needs to be
								// at least size bytes long.
								if (zeroBytes == null || zeroBytes.size < size) {
									source.zeroBytes = ByteArray(size)
								}
								val position = buffer.position()
								buffer.put(source.zeroBytes, 0, size)
								(buffer as Buffer).limit(buffer.position()).position(position)
							}
							val executor = source.callbackExecutor
							// Amplitude is computed at most once per 200 units of packet timestamp
							// and only when a callback executor exists.
							if (executor != null && timestampNs - source.lastAmplitudeTime >= 200L) {
								source.lastAmplitudeTime = timestampNs
								val callback = source.callback
								// Only format 2 is read as 16-bit samples; the peak absolute
								// sample is scaled by 32767, so a peak of -16384 gives about 0.5.
								if (source.audioFormat == 2) {
									val samples = buffer.asShortBuffer()
									var maxAmplitude = 0.0
									while (samples.hasRemaining()) {
										maxAmplitude = Math.max(maxAmplitude, Math.abs(samples.get().toInt()).toDouble())
									}
									source.amplitude = maxAmplitude / 32767.0
									if (callback != null) {
										executor.execute(DispatchTask(23, source, callback))
									}
								}
							}
							(buffer as Buffer).limit(buffer.position() + size)
							// Nanoseconds become microseconds, so 2,000,000 ns gives 2000 us.
							inputBuffer.setPresentationTimeUs(timestampNs / 1000L)
							inputBuffer.submit()
						} else {
							Logs.warn("AudioSource", "Unable to read data from AudioStream.")
							inputBuffer.cancel()
						}
						// The next buffer is requested after both a submitted and a cancelled
						// buffer, which keeps the read loop going.
						source.sendNextBuffer()
					} else {
						Failures.illegalState("The buffer is submitted or canceled.")
					}
				} else {
					inputBuffer.cancel()
				}
			}
			17 -> {
				(this.secondary as EncoderTask).encoder.pendingBuffers.remove(this.primary as PendingBuffer?)
			}
			21 -> {
			}
			else -> {
				(this.secondary as RequestSubmitter).tracker.onRequestDone()
			}
		}
	}

	override fun acquireLatestImage(): ImageProxy? {
		val reader = this.primary as ProxyImageReader
		val latestImage = reader.acquireLatestImage()
		return wrapImageProxy(latestImage)
	}

	/**
	 * The flag is set on the controller held by the legacy controller's channel handler.
	 */
	override fun setFlutterViewEnabled(enabled: Boolean) {
		val controller = this.primary as PlatformViewsController
        val owner = controller.channelHandler.controller as PlatformViewsController
        owner.flutterViewEnabled = enabled
	}

	/**
	 * Binds each argument at its 1-based position by runtime type: ["a", 3, null] binds string 1,
	 * long 2 and null 3.
	 */
	override fun bindTo(binder: SqlProgram) {
		val args = this.secondary as Array<*>?
		if (args != null) {
			// An empty array gives first 0 and last -1, so nothing is bound; a null array binds
			// nothing either.
			var index = args.indices.first
			val last = args.indices.last
			if (index <= last) {
				do {
					val element = args[index]
					val position = index + 1

					when (element) {
						null -> {
							binder.bindNull(position)
						}

						is ByteArray -> {
							binder.bindBlob(position, element)
						}

						is Float -> {
							// Float widens to double, and int, short and byte widen to long.
							binder.bindDouble(position, element.toDouble())
						}

						is Double -> {
							binder.bindDouble(position, element)
						}

						is Long -> {
							binder.bindLong(position, element)
						}

						is Int -> {
							binder.bindLong(position, element.toLong())
						}

						is Short -> {
							binder.bindLong(position, element.toLong())
						}

						is Byte -> {
							binder.bindLong(position, element.toLong())
						}

						is String -> {
							binder.bindString(position, element)
						}

						is Boolean -> {
							// Booleans are stored as 1 for true and 0 for false.
							binder.bindLong(
								position, (if (element) 1 else 0).toLong()
							)
						}

						else -> {
							// An unsupported type throws after the earlier positions have already
							// been bound.
							throw IllegalArgumentException(
								"Cannot bind $element at index $position " + "Supported types: null, byte[]" + ", float, double, long, int" + ", short, byte, string"
							)
						}
					}

					if (index == last) break
					index++
				} while (true)
			}
		}
	}

	/**
	 * Both controllers receive the same bridge so accessibility events from either kind of view
	 * reach it.
	 */
	override fun attachAccessibilityBridge(accessibilityBridge: AccessibilityBridge) {
		val legacyController = this.primary as PlatformViewsController
		legacyController.accessibilityEventsDelegate.accessibilityBridge = accessibilityBridge
		val controller = this.secondary as PlatformViewsController2
		controller.accessibilityEventsDelegate.accessibilityBridge = accessibilityBridge
	}

	override fun close() {
		val reader = this.primary as ProxyImageReader
		reader.close()
	}

	override fun setDirection(viewId: Int, direction: Int) {
		val controller = this.secondary as PlatformViewsController2
        val view = controller.getPlatformViewById(viewId)
        if (view != null) {
            controller.channelHandler.setDirection(viewId, direction)
        } else {
            val legacyController = this.primary as PlatformViewsController
            legacyController.channelHandler.setDirection(viewId, direction)
        }
	}

	override fun onFailure(error: Throwable) {
		when (this.kind) {
			// Failure to get an audio buffer is ignored if the provider has changed since the
			// request.
			8 -> {
				val source = this.secondary as AudioSource
				if (source.bufferProvider === (this.primary as BufferProvider?)) {
					Logs.debug(
						"AudioSource",
						"Unable to get input buffer, the BufferProvider could be transitioning to INACTIVE state."
					)
					// IllegalStateException is only logged, while any other error is posted to the
					// callback on its executor.
					if (error !is IllegalStateException) {
						val executor = source.callbackExecutor
						val callback = source.callback
						if (executor != null && callback != null) {
							executor.execute(DispatchTask(24, callback, error))
						}
					}
				}
			}

			17 -> {
				val encoder = (this.secondary as EncoderTask).encoder
				// The pending buffer is dropped before the error is reported, with code 1 for
				// codec errors and 0 for anything else.
				encoder.pendingBuffers.remove(this.primary as PendingBuffer?)
				if (error is MediaCodec.CodecException) {
					encoder.reportError(1, error.message, error)
				} else {
					encoder.reportError(0, error.message, error)
				}
			}

			// Kind 21: an aborted request is dropped on the main thread, but only if it is still
			// the node's current request.
			21 -> {
				Threads.checkMainThread()
				val request = this.primary as ProcessingRequest?
				val node = this.secondary as CaptureNode
				if (request === (node.currentRequest as ProcessingRequest?)) {
					Logs.warn("CaptureNode", "request aborted, id=" + (node.currentRequest as ProcessingRequest).requestId)
					val pending = node.imageReader as PlatformHandler?
					if (pending != null) {
						// Clearing the reader handler's secondary stops the next image from being
						// tagged with the aborted request.
						pending.secondary = null
					}
					node.currentRequest = null
				}
			}

			else -> {
				val submitter = this.secondary as RequestSubmitter
                val request = this.primary as PlatformHandler

                val output = (request.secondary as RequestState)
                // An aborted request is skipped entirely, including the done count.
                if (!output.aborted) {
                    val configId = ((request.primary as ArrayList<*>).get(0) as CaptureConfig).tagBundle.tagMap.get(
                        "CAPTURE_CONFIG_ID_KEY")
                    // A missing CAPTURE_CONFIG_ID_KEY tag on the first capture config gives id -1.
                    val captureConfigId: Int = if (configId == null) -1 else configId as Int
                    // Every failed request is reported with its capture config id
                    val errorRoute = submitter.errorRoute
                    // A CaptureException is passed as is; any other error is wrapped in a
                    // CaptureException with code 2.
                    if (error is CaptureException) {
                        val captureError = CaptureError(captureConfigId, error)
                        Threads.checkMainThread()
                        (errorRoute.fifth as CaptureOutput).errorConsumer.accept(captureError)
                    } else {
                        val captureError = CaptureError(
                            captureConfigId,
                            CaptureException(
                                2,
                                "Failed to submit capture request",
                                error))
                        Threads.checkMainThread()
                        (errorRoute.fifth as CaptureOutput).errorConsumer.accept(captureError)
                    }
                    // Counted as done only after its error has been delivered.
                    submitter.tracker.onRequestDone()
                }
			}
		}
	}

	override fun getImageFormat(): Int {
		val reader = this.primary as ProxyImageReader
		return reader.getImageFormat()
	}

	override fun onTouch(event: PlatformViewTouch) {
		val controller = this.secondary as PlatformViewsController2
        val view = controller.getPlatformViewById(event.viewId)
        if (view != null) {
            controller.channelHandler.onTouch(event)
        } else {
            val legacyController = this.primary as PlatformViewsController
            legacyController.channelHandler.onTouch(event)
        }
	}

	/**
	 * Builds a default audio setting: source 5, format 2, one channel, and capture and encode
	 * rates resolved from 44100 Hz with the rational in secondary.
	 */
	override fun get(): Any {
		Logs.debug("AudioConfigUtil", "Using default AUDIO source: 5")
		Logs.debug("AudioConfigUtil", "Using default AUDIO source format: 2")
		Logs.debug("DefAudioResolver", "Using fallback AUDIO channel count: 1")
		val sampleRates = SampleRates.resolve(44100, 1, this.secondary as Rational?)
		val captureRate = sampleRates.captureRate
		val encodeRate = sampleRates.encodeRate
		Logs.debug(
			"DefAudioResolver",
			"Using AUDIO sample rate resolved from AudioSpec: Capture sample rate: " + captureRate +
				"Hz. Encode sample rate: " + encodeRate + "Hz."
		)
		// Every field is first set to -1 and then overwritten, so none stays unset in the built
		// value.
		val builder = ValueBundle(0)
		val unset: Int = -1
		builder.first = unset
		builder.second = unset
		builder.third = unset
		builder.fourth = unset
		builder.fifth = unset
		builder.first = 5
		builder.fifth = 2
		builder.fourth = 1
		builder.second = captureRate
		builder.third = encodeRate
		return builder.build()
	}

	/**
	 * A null argument array counts as zero arguments.
	 */
	override fun getArgCount(): Int {
		val args = this.secondary as Array<*>?
		return if (args == null) 0 else args.size
	}

	override fun getHeight(): Int {
		val reader = this.primary as ProxyImageReader
		return reader.getHeight()
	}

	override fun getResult(): Any? {
		return (this.secondary as ResultFuture).value()
	}

	override fun getSql(): String? {
		return this.primary as String?
	}

	override fun getSurface(): Surface? {
		val reader = this.primary as ProxyImageReader
		return reader.getSurface()
	}

	override fun getWidth(): Int {
		val reader = this.primary as ProxyImageReader
		return reader.getWidth()
	}

	override fun createForTextureLayer(request: PlatformViewCreationRequest): Long {
		val legacyController = this.primary as PlatformViewsController
		return legacyController.channelHandler.createForTextureLayer(request)
	}

	/**
	 * Only a completed request that matches the key in primary completes the future; others are
	 * ignored.
	 */
	override fun onResult(executed: CompletedRequest) {
		if (RequestTags.matches(executed, this.primary as RequestKey?)) {
			(this.secondary as ResultFuture).complete(executed)
		}
	}

	/**
	 * The newer controller is checked first and the legacy controller answers otherwise.
	 */
	override fun getPlatformViewById(viewId: Int): SurfaceView? {
		val controller = this.secondary as PlatformViewsController2
		if (controller.getPlatformViewById(viewId) != null) {
			return controller.getPlatformViewById(viewId)
		}
		return (this.primary as PlatformViewsController).getPlatformViewById(viewId)
	}

	override fun clearOnImageAvailableListener() {
		val reader = this.primary as ProxyImageReader
		reader.clearOnImageAvailableListener()
	}

	/**
	 * Kind-specific position: the raw position from the source is passed through the mapper, and
	 * bufferedPosition does the same.
	 */
	override fun currentPosition(): Long {
		val mapper = this.primary as LongMapper
		val positionSource = this.secondary as PositionSource
		return mapper.apply(positionSource.currentPosition()) as Long
	}

	override fun restoreState(
        savedInstanceState: Bundle?,
        callback: RestoreCallback
    ) {
		val receiver: BundleReceiver = this.primary as DefaultBundleReceiver
		val session = this.secondary as ReceiverSession
		receiver.restore(session, savedInstanceState, callback)
	}

	override fun seekMap(seekMap: SeekMap) {
	}

	/**
	 * Kind 27: without a target, the last map is returned; only getKeyboardState is served, any
	 * other method is not implemented.
	 */
	override fun onMethodCall(
        call: MethodCall,
        result: MethodResult
    ) {
		val provider = (this.secondary as CallbackHolder).target as Provider?
		if (provider == null) {
			result.success(this.primary as Map<*, *>?)
			return
		}

		if (call.method != "getKeyboardState") {
			result.notImplemented()
			return
		}

		try {
			// unmodifiableMap gives a read-only view, so later changes to pressedKeys show through
			// the stored map.
			this.primary = Collections.unmodifiableMap(
				(provider.responders[0] as KeyboardState).pressedKeys
			)
		} catch (e: IllegalStateException) {
			val message = e.message
			result.error("error", message, null)
		}
		result.success(this.primary as Map<*, *>?)
	}

	/**
	 * Creation always goes to the newer controller, while createForTextureLayer always goes to the
	 * legacy one.
	 */
	override fun createPlatformView(request: PlatformViewCreationRequest) {
		val controller = this.secondary as PlatformViewsController2
		controller.channelHandler.createPlatformView(request)
	}

	/**
	 * The listener is paired with this handler in a ListenerAdapter before it reaches the reader.
	 */
	override fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor) {
		(this.primary as ProxyImageReader).setOnImageAvailableListener(ListenerAdapter(9, this, listener), executor)
	}

	/**
	 * Offsets apply only to views that the newer controller does not hold. For the others this
	 * is a no-op, and resize behaves the same.
	 */
	override fun offset(viewId: Int, x: Double, y: Double) {
		val controller = this.secondary as PlatformViewsController2
		if (controller.getPlatformViewById(viewId) != null) {
			return
		}
		val legacyController = this.primary as PlatformViewsController
		legacyController.channelHandler.offset(viewId, x, y)
	}

	/**
	 * Kind selects how this stream wires its upstream to the collector; each collect builds fresh
	 * wrappers, so collections share no collector state.
	 */
	override suspend fun collect(collector: StreamCollector) {
		when (this.kind) {
			2 -> {
				// Runs the start action on a checked collector before forwarding the upstream values
				val safeCollector = SafeStreamCollector(collector, coroutineContext)
				try {
					(this.primary as suspend (StreamCollector) -> Unit).invoke(safeCollector)
				} finally {
					safeCollector.releaseIntercepted()
				}
				(this.secondary as Stream).collect(collector)
			}
			3 -> {
				// A null from catchFailure means the upstream finished without a failure, so the
				// handler is not called.
				val failure = StreamErrors.catchFailure(this.primary as PlatformHandler, collector) ?: return
				(this.secondary as suspend (StreamCollector, Throwable) -> Unit).invoke(collector, failure)
			}
			4 -> {
				(this.primary as Stream).collect(
					ChangeCollector(MutableRef(), collector, this.secondary as suspend (Any?) -> Any?)
				)
			}
			5 -> {
				// The wrapper carries the condition and ends the upstream through an
				// AbortException owned by itself.
				val forwardingCollector = ForwardingCollector(2, this.secondary as Condition?, collector)
				try {
					(this.primary as PlatformHandler).collect(forwardingCollector)
				} catch (e: AbortException) {
					// Only the abort raised for this collector ends the collection quietly
					if (e.owner !== forwardingCollector) {
						throw e
					}
				}
			}
			else -> {
				(this.primary as SourceStream).collect(
					ForwardingCollector(4, collector, this.secondary as ValueFilter?)
				)
			}
		}
	}

	/**
	 * The end of tracks is handled on the period's own handler thread, not the caller's.
	 */
	override fun endTracks() {
		val period = this.secondary as RtspMediaPeriod
		period.handler.post(PeriodTask(period, 0))
	}

	/**
	 * Returns false for views that the newer controller holds, and the legacy answer otherwise.
	 */
	override fun usesVirtualDisplay(viewId: Int): Boolean {
		val controller = this.secondary as PlatformViewsController2
		val view = controller.getPlatformViewById(viewId)
		return if (view != null) {
			false
		} else (this.primary as PlatformViewsController).usesVirtualDisplay(viewId)
	}

	override fun resize(request: PlatformViewResizeRequest, callback: ResizeCallback) {
		if ((this.secondary as PlatformViewsController2).getPlatformViewById(request.viewId) != null) {
			return
		}
		val legacyController = this.primary as PlatformViewsController
		legacyController.channelHandler.resize(request, callback)
	}

	/**
	 * Routed by the same rule as disposeView.
	 */
	override fun clearFocus(viewId: Int) {
        val controller = this.secondary as PlatformViewsController2
        val view = controller.getPlatformViewById(viewId)
        if (view != null) {
            controller.channelHandler.clearFocus(viewId)
        } else {
            val legacyController = this.primary as PlatformViewsController
            legacyController.channelHandler.clearFocus(viewId)
        }
	}

	override fun bufferedPosition(): Long {
		val mapper = this.primary as LongMapper
        val positionSource = this.secondary as PositionSource
        return mapper.apply(positionSource.bufferedPosition()) as Long
	}

	override fun detachAccessibilityBridge() {
		val legacyController = this.primary as PlatformViewsController
		legacyController.detachAccessibilityBridge()
		val controller = this.secondary as PlatformViewsController2
		controller.detachAccessibilityBridge()
	}

	/**
	 * The id and type are ignored; every call returns the same queue from primary.
	 */
	override fun track(
        id: Int,
        type: Int
    ): TrackOutput? {
        return this.primary as SampleQueue?
	}

	override fun toString(): String {
		return when (this.kind) {
			// Kind 1 prints the bundle path, library path and function name of the callback.
			1 -> {
				val builder = StringBuilder("DartCallback( bundle path: ").append(this.primary as String?)
					.append(", library path: ")
				val info = this.secondary as FlutterCallbackInformation
				TextSupport.finish(builder.append(info.callbackLibraryPath).append(", function: "), info.callbackName, " )")
			}
			// Kind 18 prints the identity hash of this manager and the owner's short class name
			// with its identity hash.
			18 -> {
				val builder = StringBuilder(128)
				builder.append("LoaderManager{")
				builder.append(Integer.toHexString(System.identityHashCode(this)))
				builder.append(" in ")
				val owner = this.primary as LifecycleOwner?

				if (owner == null) {
					builder.append("null")
				} else {
					var simpleName = owner.javaClass.simpleName
					// An anonymous class has an empty simple name, so the text after the last dot
					// of its full name is used, for example a.b.Outer$1 gives Outer$1.
					if (simpleName.length <= 0) {
						simpleName = owner.javaClass.name
						val lastIndexOf = simpleName.lastIndexOf('.')
						if (lastIndexOf > 0) {
							simpleName = simpleName.substring(lastIndexOf + 1)
						}
					}
					builder.append(simpleName)
					builder.append('{')
					builder.append(Integer.toHexString(System.identityHashCode(owner)))
				}

				builder.append("}}").toString()
			}
			else -> super.toString()
		}
	}

}
