/*
 * Runs PlatformHandler as several stream operators inside runBlocking: a start action, failure
 * catching, distinct-by-key, take-while and filtering. src emits its values and then throws err if
 * one is given. sink runs f and then appends the value to l. pass wraps a source in an always-true
 * filter, and err returns what a block throws or null.
 */
package platform.bridge

import collectors.Condition
import filters.ValueFilter
import flow.StreamCollector
import flowinternal.AbortException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import shared.SourceStream

class StreamTest {
    private val l = mutableListOf<Any?>()
    private fun src(vararg v: Any?, err: Throwable? = null) = object : SourceStream {
        override suspend fun collect(collector: StreamCollector) {
            for (x in v) collector.emit(x)
            err?.let { throw it }
        }
    }
    private fun pass(s: SourceStream) = PlatformHandler(9, s, ValueFilter { true })
    private fun sink(f: (Any?) -> Unit = {}) = object : StreamCollector {
        override suspend fun emit(value: Any?) {
            f(value)
            l += value
        }
    }
    private suspend fun err(b: suspend () -> Unit) = try { b(); null } catch (e: Throwable) { e }
    @Test
    fun startAction() = runBlocking<Unit> {
        var held: StreamCollector? = null
        val a: suspend (StreamCollector) -> Unit = { c ->
            c.emit(0)
            held = c
            assertTrue(err { withContext(CoroutineName("x")) { c.emit(8) } } is IllegalStateException)
        }
        PlatformHandler(2, a, src(1, 2)).collect(sink())
        // The action's 0 arrives before the upstream values 1 and 2.
        assertEquals(listOf(0, 1, 2), l)
        // Emitting through the kept collector after collection ends throws and adds nothing, so l
        // stays at three values.
        assertTrue(err { held!!.emit(9) } is IllegalStateException)
        assertEquals(3, l.size)
    }
    @Test
    fun catchFailure() = runBlocking<Unit> {
        val up = IllegalStateException()
        val got = mutableListOf<Throwable>()
        val h: suspend (StreamCollector, Throwable) -> Unit = { c, e ->
            got += e
            c.emit(-1)
        }
        PlatformHandler(3, pass(src(1, err = up)), h).collect(sink())
        // The upstream failure after 1 goes to the handler, which emits -1 in its place.
        assertEquals(listOf(1, -1), l)
        assertEquals(listOf(up), got)
        val down = RuntimeException()
        // An exception thrown by the downstream sink passes through unchanged and is never handed
        // to the catch handler.
        assertSame(down, err { PlatformHandler(3, pass(src(2)), h).collect(sink { throw down }) })
        PlatformHandler(3, pass(src(3)), h).collect(sink())
        assertEquals(listOf(1, -1, 3), l)
        assertEquals(1, got.size)
    }
    @Test
    fun distinctByKey() = runBlocking<Unit> {
        val h = PlatformHandler(src(1, 11, 2, 1), { v: Any? -> (v as Int) % 10 })
        h.collect(sink())
        h.collect(sink())
        // Keys are v % 10, so 11 repeats key 1 and is dropped. The final 1 follows key 2 and is
        // kept. Each collect starts over.
        assertEquals(listOf(1, 2, 1, 1, 2, 1), l)
    }
    @Test
    fun takeWhile() = runBlocking<Unit> {
        PlatformHandler(5, pass(src(1, 2, 5, 3)), Condition { (it as Int) < 4 }).collect(sink())
        // Collection stops at 5, the first value not below 4, so the later 3 is never emitted.
        assertEquals(listOf(1, 2), l)
        val a = AbortException(Any())
        // An AbortException from upstream comes out as the same instance.
        assertSame(a, err { PlatformHandler(5, pass(src(err = a)), Condition { true }).collect(sink()) })
    }
    @Test
    fun filter() = runBlocking<Unit> {
        PlatformHandler(7, src(1, 2, 3, 4), ValueFilter { (it as Int) % 2 == 0 }).collect(sink())
        // Only the even values pass.
        assertEquals(listOf(2, 4), l)
    }
}
