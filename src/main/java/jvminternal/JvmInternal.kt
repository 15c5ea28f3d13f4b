/*
 * A mutable reference whose initial value is a unique sentinel object.
 */
package jvminternal

/** A value kept across calls; [UNSET] until one is kept. */
class MutableRef {
    @JvmField var element: Any? = UNSET

    companion object {
        @JvmField val UNSET = Any()
    }
}
