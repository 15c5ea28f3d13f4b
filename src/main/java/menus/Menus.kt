package menus

import android.content.Context
import android.view.Menu
import com.android.internal.view.menu.MenuBuilder

/** The library's menu. */
open class MenuCore(context: Context) : MenuBuilder(context)

/** The framework Menu over a MenuCore. */
class MenuWrapper(@JvmField val context: Context, @JvmField val menu: MenuCore) : Menu by menu
