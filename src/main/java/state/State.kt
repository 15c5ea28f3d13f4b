/*
 * Declares a restorer that rebuilds state from a Bundle that may be null.
 */
package state

import android.os.Bundle
import player.RestoreCallback

interface BundleRestorer {
    fun restoreState(savedInstanceState: Bundle?, callback: RestoreCallback)
}
