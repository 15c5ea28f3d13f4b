/*
 * Starts a view's property animator; a null view throws NullPointerException.
 */
package viewcompat

import android.view.View
import android.view.ViewPropertyAnimator

object ViewAnimations {
    @JvmStatic
    fun animate(view: View?): ViewPropertyAnimator = view!!.animate()
}
