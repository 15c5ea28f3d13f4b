/*
 * Covers PlatformHandler as a SQL argument binder, a saved-state restorer and a loader manager
 * backed by a ViewModelStore. The binder writes its arguments through a SqlProgram straight into a
 * compiled SQLite statement, so each bound value is checked against real rows.
 */
package platform.bridge

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import loaders.LoaderViewModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sqlite.SqlProgram

/**
 * Reading its lifecycle throws, so the loader tests pass only if the handler never reads it.
 */
private open class Own : LifecycleOwner {
    override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
}

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test
    fun sqlArgs() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t(k, v)")
        // Each row stores v as a different type, numbered 1 to 6 in the order of the values bound
        // below.
        db.execSQL("INSERT INTO t VALUES (1, x'0102'), (2, 1.5), (3, 7), (4, 's'), (5, 1), (6, NULL)")
        val sql = "SELECT k FROM t WHERE k > ? AND v IS ?"
        val s = db.compileStatement(sql)
        val p = object : SqlProgram {
            override fun bindNull(index: Int) = s.bindNull(index)
            override fun bindBlob(index: Int, value: ByteArray) = s.bindBlob(index, value)
            override fun bindDouble(index: Int, value: Double) = s.bindDouble(index, value)
            override fun bindLong(index: Int, value: Long) = s.bindLong(index, value)
            override fun bindString(index: Int, value: String) = s.bindString(index, value)
        }
        // Arguments are [0, a], so index 1 binds k > 0 and index 2 binds the tested value; the
        // query returns the one matching k.
        fun q(a: Any?) = PlatformHandler(0, sql, arrayOf(0, a)).run {
            assertEquals(sql, getSql())
            assertEquals(2, getArgCount())
            bindTo(p)
            s.simpleQueryForLong()
        }
        // 1.5f binds as a double equal to 1.5, true as 1 (row 5), and null matches row 6 through
        // IS.
        listOf(byteArrayOf(1, 2), 1.5f, 7, "s", true, null).forEachIndexed { i, a -> assertEquals(i + 1L, q(a)) }
        // A list has no binding, and the message names the value, its index and the supported
        // types.
        val e = assertThrows(IllegalArgumentException::class.java) { q(listOf(1)) }
        assertEquals("Cannot bind [1] at index 2 Supported types: null, byte[], float, double, long, int, short, byte, string", e.message)
    }

    @Test
    fun restore() {
        val s = ReceiverSession("k")
        val seen = ArrayList<Int>()
        val h = PlatformHandler(0, DefaultBundleReceiver(), s)
        // A null bundle still runs the callback, with the session's values empty.
        h.restoreState(null) { seen += s.values.size() }
        val b = Bundle()
        b.putBundle("k", Bundle().also { it.putInt("a", 1) })
        b.putInt("b", 2)
        // Only the nested bundle under the session key "k" is restored; the top-level "b" is
        // ignored, so one value arrives.
        h.restoreState(b) { seen += s.values.size() }
        assertEquals(listOf(0, 1), seen)
        assertEquals(1, s.values.getInt("a"))
    }

    @Test
    fun loaderModel() {
        val st = ViewModelStore()
        val a = PlatformHandler(Own(), st).secondary
        assertTrue(a is LoaderViewModel)
        // The same store yields the same LoaderViewModel, and a new store yields a new one.
        assertSame(a, PlatformHandler(Own(), st).secondary)
        assertNotSame(a, PlatformHandler(Own(), ViewModelStore()).secondary)
    }

    @Test
    fun loaderName() {
        fun x(o: Any) = Integer.toHexString(System.identityHashCode(o))
        for ((o, n) in listOf(Own() to "Own", object : Own() {} to "StorageTest\$loaderName\$1")) {
            val h = PlatformHandler(o, ViewModelStore())
            // The text holds the handler's identity hash in hex, then the owner's simple class
            // name and hash. An anonymous subclass shows its binary name.
            assertEquals("LoaderManager{${x(h)} in $n{${x(o)}}}", "$h")
        }
    }
}
