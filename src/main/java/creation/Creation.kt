/*
 * Creation arguments for view models, with one shared empty instance.
 */
package creation

/** Extra creation arguments for a view model. */
class Extras {
    companion object {
        @JvmField val EMPTY = Extras()
    }
}
