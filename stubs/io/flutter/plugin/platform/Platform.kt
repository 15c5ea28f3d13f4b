// Stand-in for the Flutter engine's platform views controllers: each holds its views by id and records the calls it gets.
package io.flutter.plugin.platform

import android.view.SurfaceView
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.f_2
import systemchannels.PlatformViewCreationRequest
import systemchannels.PlatformViewResizeRequest
import systemchannels.PlatformViewTouch
import viewresize.ResizeCallback

/** The accessibility delegate face of the platform views controllers. */
interface k_2 {
    fun k(viewId: Int): SurfaceView?

    fun u(viewId: Int): Boolean

    fun c(viewportMetrics: f_2)

    fun y()
}

open class ViewController {
    @JvmField val views = HashMap<Int, SurfaceView>()
    @JvmField val calls = ArrayList<String>()

    fun k(viewId: Int): SurfaceView? = views[viewId]

    fun y() {
        calls.add("y")
    }
}

/** Holds the viewport metrics last set. */
class MetricsHolder {
    @JvmField var a: f_2? = null
}

/** A controller's channel handler. */
class ViewsChannelHandler(@JvmField val r_2: ViewController) {
    private fun record(call: String) {
        r_2.calls.add(call)
    }

    fun createPlatformView(request: PlatformViewCreationRequest) = record("create")

    fun createForTextureLayer(request: PlatformViewCreationRequest): Long {
        record("createForTextureLayer")
        return r_2.calls.size.toLong()
    }

    fun addPlatformViewListener(listener: PlatformViewCreationRequest) = record("addListener")

    fun disposeView(viewId: Int) = record("dispose $viewId")

    fun setDirection(viewId: Int, direction: Int) = record("direction $viewId")

    fun onTouch(event: PlatformViewTouch) = record("touch ${event.viewId}")

    fun clearFocus(viewId: Int) = record("clearFocus $viewId")

    fun offset(viewId: Int, x: Double, y: Double) = record("offset $viewId")

    fun resize(request: PlatformViewResizeRequest, callback: ResizeCallback) = record("resize ${request.viewId}")
}

/** The legacy controller; H is the view-enabled flag. */
class r : ViewController() {
    @JvmField val M = ViewsChannelHandler(this)
    @JvmField val y = MetricsHolder()
    @JvmField var H = false

    fun u(viewId: Int): Boolean = views.containsKey(viewId)
}

/** The newer controller; u is the engine's JNI bridge, when attached. */
class q_2 : ViewController() {
    @JvmField val G = ViewsChannelHandler(this)
    @JvmField val x = MetricsHolder()
    @JvmField var u: FlutterJNI? = null
}
