/*
 * A volatile holder whose value a shared reflective updater can compare-and-set.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A value that changes atomically through [UPDATER]. */
class AtomicValue(@Volatile @JvmField var value: Any?) {
    companion object {
        /**
         * Finds the field by its name string, so renaming value breaks this at class
         * initialisation.
         */
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicValue, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicValue::class.java, Any::class.java, "value")
    }
}
