/*
 * A view model for loaders, and a factory that builds a fresh one while ignoring the class and
 * extras.
 */
package loaders

import androidx.lifecycle.ViewModel
import creation.Extras
import kotlin.reflect.KClass

/** Keeps a LoaderManager's loaders. */
class LoaderViewModel : ViewModel() {
    companion object {
        @JvmField val FACTORY: (KClass<*>, Extras) -> ViewModel = { _, _ -> LoaderViewModel() }
    }
}
