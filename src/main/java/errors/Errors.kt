/*
 * Helpers that always throw the named exception with the given message and never return.
 */
package errors

object Failures {
    @JvmStatic
    fun illegalState(message: String): Unit = throw IllegalStateException(message)

    @JvmStatic
    fun illegalArgument(message: String): Unit = throw IllegalArgumentException(message)
}
