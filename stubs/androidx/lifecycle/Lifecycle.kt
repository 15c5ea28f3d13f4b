// Stand-in for AndroidX Lifecycle: the view-model store and owner, and the camera provider's main-thread teardown.
package androidx.lifecycle

import camera.CameraOpenRequest
import cameracore.Threads

/** A view-model store: one model per key. */
class e1_2 {
    private val models = HashMap<String, Any>()

    fun get(key: String): Any? = models[key]

    fun put(key: String, model: Any) {
        models[key] = model
    }
}

/** The owner of a view-model store. */
interface t_2

/** Kind 9 unbinds the request's cameras, which may only happen on the main thread. */
class TaggedRunnable(@JvmField val primary: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        Threads.checkMainThread()
        (primary as CameraOpenRequest).cameraSet.clear()
    }
}
