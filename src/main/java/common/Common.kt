/*
 * A five-slot value holder used in two roles. A kind 0 bundle is filled one field at a time. build
 * then checks every slot and copies them into a new kind 1 bundle.
 */
package common

/** Kind 0 builds five values; build() gives them as kind 1 and refuses one left unset. */
class ValueBundle(@JvmField val kind: Int) {
    @JvmField var first: Any? = null
    @JvmField var second: Any? = null
    @JvmField var third: Any? = null
    @JvmField var fourth: Any? = null
    @JvmField var fifth: Any? = null

    fun build(): ValueBundle {
        val values = listOf("first" to first, "second" to second, "third" to third, "fourth" to fourth, "fifth" to fifth)
        // Example: if second and fifth are null, missing is " second fifth", and the message reads
        // "Missing required properties: second fifth".
        val missing = values.filter { it.second == null }.joinToString("") { " " + it.first }
        check(missing.isEmpty()) { "Missing required properties:$missing" }
        // The builder itself is left unchanged, so it can be built again.
        return ValueBundle(1).also {
            it.first = first
            it.second = second
            it.third = third
            it.fourth = fourth
            it.fifth = fifth
        }
    }
}
