package provision

import androidx.lifecycle.e1_2
import creation.Extras
import keys.KeyResponder
import kotlin.reflect.KClass

/** Provides view models from a store, or holds key responders. */
class Provider(
    private val store: e1_2?,
    private val factory: ((KClass<*>, Extras) -> Any)?,
    private val extras: Extras?,
) {
    @JvmField var responders: Array<KeyResponder> = emptyArray()

    constructor(responders: Array<KeyResponder>) : this(null, null, null) {
        this.responders = responders
    }

    /** The store's model for [key], made by the factory and stored when absent. */
    fun get(key: String, modelClass: KClass<*>): Any =
        store!!.get(key) ?: factory!!(modelClass, extras!!).also { store.put(key, it) }
}
