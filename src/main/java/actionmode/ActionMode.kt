/*
 * Connects the library's CompatActionMode to the framework ActionMode API. CallbackWrapper holds
 * the caller's framework callback and hands out one FrameworkActionMode per compat mode. It keeps
 * them in a map, so asking again for the same mode gives the same object. FrameworkActionMode
 * keeps no state of its own: each getter and setter reads or writes the wrapped CompatActionMode.
 * Changes made through either side are therefore seen by the other.
 */
package actionmode

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import containers.LiteMap
import menus.MenuWrapper
import modes.CompatActionMode

/** Wraps the caller's framework callback for the library's action modes. */
class CallbackWrapper(@JvmField val context: Context, @JvmField val wrappedCallback: ActionMode.Callback) {
    @JvmField val menus = LiteMap<Menu, Menu>()
    /**
     * Keyed by the compat mode instance. Only getOrPut touches this map, so an entry stays for the
     * life of this wrapper once it is added.
     */
    private val modes = HashMap<CompatActionMode, ActionMode>()

    /** The framework ActionMode for [mode], the same one each time. */
    fun getActionModeWrapper(mode: CompatActionMode): ActionMode = modes.getOrPut(mode) { FrameworkActionMode(context, mode) }
}

/** The framework face of a compat action mode. */
class FrameworkActionMode(private val context: Context, private val mode: CompatActionMode) : ActionMode() {
    override fun setTitle(title: CharSequence?) {
        mode.title = title
    }

    /**
     * Resolves the resource to text through the context, then goes through the CharSequence
     * overload, so both paths end in mode.title.
     */
    override fun setTitle(resId: Int) = setTitle(context.getText(resId))

    override fun setSubtitle(subtitle: CharSequence?) {
        mode.subtitle = subtitle
    }

    override fun setSubtitle(resId: Int) = setSubtitle(context.getText(resId))

    override fun setCustomView(view: View?) {
        mode.customView = view
    }

    override fun invalidate() {}

    override fun finish() = mode.finish()

    /**
     * Builds a new MenuWrapper on each call. Every wrapper delegates to the same mode.menu, so
     * items added through one appear in the others.
     */
    override fun getMenu(): Menu = MenuWrapper(context, mode.menu)

    override fun getTitle(): CharSequence? = mode.title

    override fun getSubtitle(): CharSequence? = mode.subtitle

    override fun getCustomView(): View? = mode.customView

    override fun getMenuInflater(): MenuInflater = MenuInflater(context)
}
