/*
 * The library's action mode state. finish only sets the flag, and it is open so subclasses can
 * override it.
 */
package modes

import android.view.View
import menus.MenuCore

/** The library's action mode: its texts, view and menu. */
open class CompatActionMode(@JvmField val menu: MenuCore) {
    @JvmField var title: CharSequence? = null
    @JvmField var subtitle: CharSequence? = null
    @JvmField var customView: View? = null
    @JvmField var finished = false

    open fun finish() {
        finished = true
    }
}
