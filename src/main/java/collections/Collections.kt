/*
 * A single shared marker value. The private constructor keeps INSTANCE the only instance.
 */
package collections

/** The empty value. */
class EmptyValue private constructor() {
    companion object {
        @JvmField val INSTANCE = EmptyValue()
    }
}
