/*
 * Collection helpers: argument checks, growth of a backing array's capacity, and a fixed list
 * built from the start of an array.
 */
package collect

object Checks {
    @JvmStatic
    fun checkNonnegative(value: Int, name: String): Int {
        // Zero passes. The value is returned so the check can wrap an expression.
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }
}

object CapacityMath {
    /** Stays when [minCapacity] fits, else grows by half plus one, and at least to [minCapacity]. */
    @JvmStatic
    fun expandedCapacity(oldCapacity: Int, minCapacity: Int): Int =
        if (minCapacity <= oldCapacity) oldCapacity else maxOf(oldCapacity + (oldCapacity shr 1) + 1, minCapacity)
}

class ImmutableList(private val items: Array<Any?>) {
    @JvmField val count = items.size

    fun get(index: Int): Any? = items[index]

    fun isEmpty(): Boolean = count == 0
}

object ImmutableLists {
    /** An immutable list of the first [count] items. */
    @JvmStatic
    fun fromArray(count: Int, items: Array<Any?>): ImmutableList = ImmutableList(items.copyOf(count))
}
