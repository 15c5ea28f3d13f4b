/*
 * Holds a camera provider's request state: the runtime and context set by configure, futures for
 * pending init and shutdown, and the cameras known so far. CreationState, ListenerEntry and
 * StateOwner are small types that sit beside it.
 */
package camera

import android.content.Context
import core.CameraCore
import java.util.concurrent.CompletableFuture

/** A camera provider's request: its runtime and cameras, which change together under [lock]. */
class CameraOpenRequest {
    @JvmField var runtime: CameraCore? = null
    @JvmField var context: Context? = null
    @JvmField val lock = Any()
    @JvmField var pendingInit: CompletableFuture<Any?>? = null
    @JvmField var pendingShutdown: CompletableFuture<Any?>? = null
    @JvmField val cameraMap = HashMap<Any, Any>()
    @JvmField val cameraSet = HashSet<Any>()

    /** Stores the runtime and the context that the request works with. */
    fun configure(runtime: CameraCore?, context: Context?) {
        this.runtime = runtime
        this.context = context
    }
}

/**
 * Constants are declared in the order a creation progresses.
 */
enum class CreationState { PENDING, CREATING, CREATED }

class ListenerEntry(@JvmField val retained: Boolean)

open class StateOwner
