// Stand-in for the Flutter engine's platform views controllers: each holds its views by id and records the calls it gets.
package io.flutter.plugin.platform

import android.view.SurfaceView
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.AccessibilityBridge
import systemchannels.PlatformViewCreationRequest
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch
import viewresize.ResizeCallback

/** The accessibility delegate face of the platform views controllers. */
interface PlatformViewsAccessibilityDelegate {
    fun getPlatformViewById(viewId: Int): SurfaceView?

    fun usesVirtualDisplay(viewId: Int): Boolean

    fun attachAccessibilityBridge(accessibilityBridge: AccessibilityBridge)

    fun detachAccessibilityBridge()
}

open class ViewController {
    @JvmField val views = HashMap<Int, SurfaceView>()
    @JvmField val calls = ArrayList<String>()
    @JvmField val channelHandler = ViewsChannelHandler(this)
    @JvmField val accessibilityEventsDelegate = AccessibilityEventsDelegate()

    fun getPlatformViewById(viewId: Int): SurfaceView? = views[viewId]

    fun detachAccessibilityBridge() {
        calls.add("detachAccessibilityBridge")
    }
}

/** Holds the accessibility bridge last attached. */
class AccessibilityEventsDelegate {
    @JvmField var accessibilityBridge: AccessibilityBridge? = null
}

/** A controller's channel handler. */
class ViewsChannelHandler(@JvmField val controller: ViewController) {
    private fun record(call: String) {
        controller.calls.add(call)
    }

    fun createPlatformView(request: PlatformViewCreationRequest) = record("create")

    fun createForTextureLayer(request: PlatformViewCreationRequest): Long {
        record("createForTextureLayer")
        return controller.calls.size.toLong()
    }

    fun addPlatformViewListener(listener: PlatformViewCreationRequest) = record("addListener")

    fun disposeView(viewId: Int) = record("dispose $viewId")

    fun setDirection(viewId: Int, direction: Int) = record("direction $viewId")

    fun onTouch(event: PlatformViewTouch) = record("touch ${event.viewId}")

    fun clearFocus(viewId: Int) = record("clearFocus $viewId")

    fun offset(viewId: Int, x: Double, y: Double) = record("offset $viewId")

    fun resize(request: PlatformViewResizeRequest, callback: ResizeCallback) = record("resize ${request.viewId}")
}

/** The legacy controller. */
class PlatformViewsController : ViewController() {
    @JvmField var flutterViewEnabled = false

    fun usesVirtualDisplay(viewId: Int): Boolean = views.containsKey(viewId)
}

/** The newer controller; flutterJNI is the engine's JNI bridge, when attached. */
class PlatformViewsController2 : ViewController() {
    @JvmField var flutterJNI: FlutterJNI? = null
}
