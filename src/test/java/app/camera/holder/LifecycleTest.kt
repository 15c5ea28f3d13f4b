/*
 * Checks TaggedHolder's lifecycle work over camera cores and open requests. It covers shutdown in
 * each core state, creation marking, opener signalling, latch countdowns, one-shot task
 * completion, listener removal, default values per kind and reflected fields. Some calls run on
 * another thread while the main looper is pumped, so that handler work and monitor waits can go
 * ahead.
 */
package app.camera.holder

import android.os.Handler
import android.os.Looper.getMainLooper
import android.util.SparseArray
import atomic.AtomicValue
import camera.CameraOpenRequest
import camera.CreationState
import camera.ListenerEntry
import camera.StateOwner
import collections.EmptyValue
import concurrent.CompletedFuture
import core.CameraCore
import events.ListenerRegistry
import java.lang.reflect.Field
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.KeyCache
import registry.RegistryEntry
import shared.CameraOpener
import shared.OpenerHolder
import stream.SubscriptionHandle
import structures.EntryList
import tasks.CompletionSource

/**
 * Its private field is the target of the reflection test.
 */
private class HeldBox { private var n = 1 }

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    /**
     * The state is set directly so each test can start the core in the state it needs.
     */
    private fun core(s: Int) = CameraCore(Handler(getMainLooper())).also { it.state = s }
    /**
     * The pending future and the single camera entries give shutdown something to clear.
     */
    private fun req(c: CameraCore?) = CameraOpenRequest().also {
        it.configure(c, null)
        it.pendingInit = CompletableFuture()
        it.cameraMap[1] = 1
        it.cameraSet.add(1)
    }
    /**
     * With off set, the call runs on a new thread while the main looper is idled every 10 ms until
     * that thread ends. Work the call posts there therefore runs meanwhile, and a throwable from
     * the thread is rethrown here.
     */
    private fun down(r: CameraOpenRequest, off: Boolean = false) {
        val h = TaggedHolder(r, 21)
        if (!off) return h.onError(Exception())
        var e: Throwable? = null
        val t = Thread { try { h.onError(Exception()) } catch (x: Throwable) { e = x } }
        t.start()
        while (t.isAlive) { shadowOf(getMainLooper()).idle(); t.join(10) }
        e?.let { throw it }
    }
    @Test
    fun shutdown() {
        val c = core(1)
        val r = req(c)
        val b = RegistryEntry(1)
        val d = RegistryEntry(2)
        // Two entries refer to r and two do not; only b and d should survive.
        c.registry.entries.addAll(listOf(RegistryEntry(r), b, RegistryEntry(r), d))
        down(r)
        assertEquals(listOf(b, d), c.registry.entries)
        // From state 1, shutdown moves the core to 5. The request is left with the empty completed
        // future and holds nothing else.
        assertEquals(5, c.state)
        assertSame(CompletedFuture.EMPTY, r.pendingShutdown)
        assertNull(r.runtime)
        assertNull(r.pendingInit)
        assertTrue(r.cameraMap.isEmpty() && r.cameraSet.isEmpty())
        // In state 2 shutdown is refused with an IllegalStateException.
        val e = assertThrows(IllegalStateException::class.java) { down(req(core(2))) }
        assertTrue(e.message!!.contains("could not be shutdown"))
        // In states 3 and 4, shutdown cancels the init task, drops delayed handler work, and
        // shares the core's finished shutdown task with the request. State 4 runs from a
        // background thread.
        for (s in 3..4) {
            val k = core(s)
            val i = CompletableFuture<Any?>()
            k.initTask = i
            var ran = false
            k.handler.postDelayed({ ran = true }, 99999)
            val q = req(k)
            down(q, s == 4)
            // Idling 200 seconds would run the 99999 ms callback if it had not been removed.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(200))
            assertFalse(ran)
            assertTrue(i.isCancelled)
            assertEquals(5, k.state)
            assertTrue(k.shutdownTask!!.isDone)
            assertSame(k.shutdownTask, q.pendingShutdown)
        }
        // In state 5, an existing shutdown task is reused as it is.
        val f = CompletableFuture<Any?>()
        val k = core(5)
        k.shutdownTask = f
        val q = req(k)
        down(q)
        assertSame(f, q.pendingShutdown)
        // A request without a core still ends with the empty completed future.
        val n = req(null)
        down(n, true)
        assertSame(CompletedFuture.EMPTY, n.pendingShutdown)
    }
    @Test
    fun creation() {
        val h = TaggedHolder(StateOwner())
        val a = h.value as AtomicValue
        assertEquals(CreationState.PENDING, a.value)
        // From PENDING the call throws, yet it still records CREATED.
        assertThrows(NullPointerException::class.java) { h.markCreated() }
        assertEquals(CreationState.CREATED, a.value)
        a.value = CreationState.CREATING
        h.markCreated()
        assertEquals(CreationState.CREATED, a.value)
    }
    @Test
    fun openerSignal() {
        val o = CameraOpener(1, false)
        val h = TaggedHolder(OpenerHolder(o), 0)
        val s = SubscriptionHandle()
        // The caller holds the opener's monitor, so the thread's signal gets in only once wait
        // releases it. The time check shows that a notify, not the 9 second timeout, woke the
        // caller.
        fun w(f: () -> Unit) = synchronized(o) {
            Thread(f).start()
            val t = System.nanoTime()
            (o as Object).wait(9000)
            assertTrue(System.nanoTime() - t < 8_000_000_000)
        }
        w { h.onSubscribe(s) }
        // Subscribing stores a kind 3 holder of the handle as the opener's primary; cancelling
        // clears it.
        val l = o.primary as TaggedHolder
        assertEquals(3, l.kind)
        assertSame(s, l.value)
        w { h.onCancel() }
        assertNull(o.primary)
    }
    @Test
    fun latch() {
        val holder = TaggedHolder(8)
        // onReady, onSuccess and onFailure each leave their latch at zero.
        holder.onReady()
        val hs = listOf(holder, TaggedHolder(8), TaggedHolder(8))
        hs[1].onSuccess(null)
        hs[2].onFailure(Exception())
        hs.forEach { assertEquals(0L, (it.value as CountDownLatch).count) }
    }
    @Test
    fun taskComplete() {
        val s = CompletionSource()
        // The kind 7 holder reaches the completion source through the kind 0 holder around it.
        val h = TaggedHolder(TaggedHolder(s, 0), 7)
        h.onSuccess(null)
        assertTrue(s.task.isSuccessful)
        // A second success runs into Task.complete's once check.
        assertThrows(IllegalStateException::class.java) { h.onSuccess(null) }
    }
    @Test
    fun removeListener() {
        val g = ListenerRegistry()
        val p = ListenerEntry(false)
        val k = ListenerEntry(true)
        g.listeners.addAll(listOf(p, k))
        val h = TaggedHolder(g, 0)
        // Only the entry built with false is removed; the one built with true stays.
        h.removeListener(p)
        h.removeListener(k)
        assertEquals(listOf(k), g.listeners)
    }
    @Test
    fun defaults() {
        // A kind on its own yields a default value of a fixed type.
        fun v(k: Int) = TaggedHolder(k).value
        assertSame(EmptyValue.INSTANCE, v(4))
        assertTrue(v(12) is KeyCache)
        assertTrue(v(14) is SparseArray<*>)
        assertTrue(v(19) is HashSet<*>)
        assertTrue(v(20) is EntryList)
        assertTrue(v(1) is ConcurrentHashMap<*, *>)
    }
    @Test
    fun field() {
        // Setting a private field from another class succeeds, so the returned Field must be
        // accessible.
        val f = TaggedHolder(HeldBox::class.java.getDeclaredField("n")).value as Field
        val b = HeldBox()
        f.set(b, 5)
        assertEquals(5, f.get(b))
    }
}
