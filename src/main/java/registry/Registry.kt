/*
 * A list of owner entries, and a runnable that counts a latch down once its work finishes.
 */
package registry

import java.util.concurrent.CountDownLatch

class RegistryEntry(@JvmField val owner: Any?)

class Registry {
    @JvmField val entries: MutableList<RegistryEntry> = ArrayList()
}

/** Kind 10 runs the runnable, then counts the latch down, also when it throws. */
class LatchRunnable(@JvmField val kind: Int, private val runnable: Runnable, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        try {
            runnable.run()
        } finally {
            // In finally, so anyone waiting on the latch is released even when the runnable
            // throws.
            latch.countDown()
        }
    }
}
