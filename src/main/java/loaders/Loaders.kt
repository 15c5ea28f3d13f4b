package loaders

import creation.Extras
import kotlin.reflect.KClass

/** Keeps a LoaderManager's loaders. */
class LoaderViewModel {
    companion object {
        @JvmField val FACTORY: (KClass<*>, Extras) -> Any = { _, _ -> LoaderViewModel() }
    }
}
