// Stand-in for the camera provider's main-thread teardown, in AndroidX Lifecycle's package.
package androidx.lifecycle

import camera.CameraOpenRequest
import cameracore.Threads

/** Kind 9 unbinds the request's cameras, which may only happen on the main thread. */
class TaggedRunnable(@JvmField val primary: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        Threads.checkMainThread()
        (primary as CameraOpenRequest).cameraSet.clear()
    }
}
