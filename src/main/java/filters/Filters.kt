/*
 * A yes-or-no test on one value, usable as a lambda.
 */
package filters

fun interface ValueFilter {
    fun accept(value: Any?): Boolean
}
