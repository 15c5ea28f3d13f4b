/*
 * Provider works in one of two modes: it either looks up view models in a store or holds key
 * responders. The second constructor builds the responder mode.
 */
package provision

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import creation.Extras
import keys.KeyResponder
import kotlin.reflect.KClass

/** Provides view models from a store, or holds key responders. */
class Provider(
    private val store: ViewModelStore?,
    private val factory: ((KClass<*>, Extras) -> ViewModel)?,
    private val extras: Extras?,
) {
    @JvmField var responders: Array<KeyResponder> = emptyArray()

    constructor(responders: Array<KeyResponder>) : this(null, null, null) {
        this.responders = responders
    }

    /** The store's model for [key], made by the factory and stored when absent. */
    fun get(key: String, modelClass: KClass<*>): Any =
        store!![key] ?: factory!!(modelClass, extras!!).also { store.put(key, it) }
}
