/*
 * Holds one window's action mode state and the pieces that show and dismiss it. CompatDelegate
 * keeps the current mode, its view, an optional popup and a fade animator. refreshBackCallback has
 * to be called after actionMode changes so that the window's back registration follows the mode.
 * AnimationEndListener completes a fade by reaching the delegate through a PlatformHandler's
 * secondary, then hides the view and drops the animator.
 */
package appcompat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import android.widget.PopupWindow
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import modes.CompatActionMode
import platform.bridge.PlatformHandler

/** The action mode state of one window. */
class CompatDelegate(@JvmField val window: Window) {
    /**
     * Anchor for the popup. It is resolved once at construction, and the !! throws if the decor
     * view has no content view at that moment.
     */
    @JvmField val subDecor: View = window.decorView.findViewById<View>(android.R.id.content)!!
    @JvmField var actionMode: CompatActionMode? = null
    @JvmField var actionModeView: View? = null
    @JvmField var actionModePopup: PopupWindow? = null
    /**
     * Shows the popup across the full width at the top of the content, at offset 0,0. Does nothing
     * when no popup is set.
     */
    @JvmField val showActionModePopup = Runnable { actionModePopup?.showAtLocation(subDecor, Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0) }
    @JvmField var fadeAnimator: ViewPropertyAnimator? = null
    @JvmField var backCallback: OnBackInvokedCallback? = null

    /** While an action mode is set, back finishes it; the callback is registered then and removed when none is. */
    fun refreshBackCallback() {
        val dispatcher = window.onBackInvokedDispatcher
        // Registering only when no callback is held keeps a single callback per window, even if
        // this runs repeatedly.
        if (actionMode != null && backCallback == null) {
            // Reads actionMode when back fires, not now, so it finishes whichever mode is current
            // at that time.
            backCallback = OnBackInvokedCallback { actionMode?.finish() }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback!!)
        } else if (actionMode == null && backCallback != null) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback!!)
            backCallback = null
        }
    }
}

/** Kind 2 ends the fade-out of the action mode view of the CompatDelegate behind primary: the view is hidden and the animator dropped. */
class AnimationEndListener(@JvmField val primary: Any?, @JvmField val kind: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val delegate = (primary as PlatformHandler).secondary as CompatDelegate
        delegate.actionModeView?.visibility = View.GONE
        // Detaches this listener so a later animation on the view doesn't hide it again.
        delegate.fadeAnimator?.setListener(null)
        delegate.fadeAnimator = null
    }
}
