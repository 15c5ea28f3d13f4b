/*
 * Checks PlatformHandler's action mode callbacks over a compat delegate. Destroying a mode clears
 * the delegate's mode and back callback, stops a pending popup and fades out the mode view.
 * Preparing wraps the mode and the menu for the user callback.
 */
package platform.bridge

import actionmode.CallbackWrapper
import android.app.Activity
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import appcompat.CompatDelegate
import java.time.Duration
import menus.MenuCore
import menus.MenuWrapper
import modes.CompatActionMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionModeTest {
    private val heard = ArrayList<Any>()
    private val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val d = CompatDelegate(a.window)
    private val m = CompatActionMode(MenuCore(a))
    private val w = CallbackWrapper(a, object : ActionMode.Callback {
        override fun onCreateActionMode(x: ActionMode, y: Menu) = true
        // Returns false on the first prepare, when two items have been heard, and true after that.
        override fun onPrepareActionMode(x: ActionMode, y: Menu): Boolean {
            heard += x
            heard += y
            return heard.size > 2
        }
        override fun onActionItemClicked(x: ActionMode, y: MenuItem) = true
        override fun onDestroyActionMode(x: ActionMode) {
            heard += x
        }
    })
    private val h = PlatformHandler(0, w, d)
    /**
     * Sets the mode and refreshes the back callback, so the destroy can be seen to clear both.
     */
    private fun destroy() {
        d.actionMode = m
        d.refreshBackCallback()
        h.onDestroyActionMode(m)
        assertNull(d.actionMode)
        assertNull(d.backCallback)
    }
    @Test
    fun destroyMode() {
        val p = PopupWindow(View(a), 9, 9)
        d.actionModePopup = p
        // The popup show is only posted, so destroy runs before it could take effect.
        a.window.decorView.post(d.showActionModePopup)
        destroy()
        val l = shadowOf(Looper.getMainLooper())
        l.idle()
        // After idling, the popup is not showing and no fade was started, since there was no mode
        // view.
        assertFalse(p.isShowing)
        assertNull(d.fadeAnimator)
        val v = View(a)
        (d.subDecor as ViewGroup).addView(v)
        d.actionModeView = v
        destroy()
        // With a mode view under the sub decor, destroy starts a fade. The fade ends with the view
        // transparent and gone, and the animator cleared.
        assertNotNull(d.fadeAnimator)
        l.idleFor(Duration.ofSeconds(2))
        assertEquals(0f, v.alpha)
        assertEquals(View.GONE, v.visibility)
        assertNull(d.fadeAnimator)
        val f = w.getActionModeWrapper(m)
        // Each destroy passed the user callback the same wrapped mode.
        assertEquals(listOf(f, f), heard)
    }
    @Test
    fun prepare() {
        val u = MenuCore(a)
        assertFalse(h.onPrepareActionMode(m, u))
        assertTrue(h.onPrepareActionMode(m, u))
        val f = w.getActionModeWrapper(m)
        // Both prepares pass the same mode wrapper and an equal menu wrapper around u.
        assertEquals(listOf(f, heard[1], f, heard[1]), heard)
        assertSame(u, (heard[1] as MenuWrapper).menu)
    }
}
