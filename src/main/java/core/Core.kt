/*
 * CameraCore holds a runtime's handler, registry, numeric state, and init and shutdown futures.
 * Its lock guards changes to the state and tasks. Type aliases make the enum numbering and thread
 * helpers available in this package.
 */
package core

import android.os.Handler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import registry.Registry

typealias StateOrdinals = cameracore.EnumSupport

typealias Threads = cameracore.Threads

/** The camera runtime: its registry, and its state and tasks, which change under [lock]. */
class CameraCore(@JvmField val handler: Handler) {
    @JvmField val registry = Registry()
    @JvmField val lock = Any()

    /** 1 uninitialised, 2 initialising, 3 initialising failed, 4 initialised, 5 shut down. */
    @JvmField var state = 1
    @JvmField var initTask: CompletableFuture<Any?>? = null
    @JvmField var shutdownTask: CompletableFuture<Any?>? = null

    companion object {
        /** Cancels a pending task. */
        @JvmStatic
        fun cancel(task: Future<*>?) {
            // Passes true, so a running task may be interrupted. A null task does nothing.
            task?.cancel(true)
        }
    }
}
