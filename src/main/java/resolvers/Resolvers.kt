/*
 * Maps the two brightness names to ints; any other name throws NoSuchFieldException with the name
 * in its message.
 */
package resolvers

class AudioSourceResolver

object BrightnessParser {
    /** 1 for dark, 2 for light. */
    @JvmStatic
    fun parse(name: String): Int =
        when (name) {
            "Brightness.dark" -> 1
            "Brightness.light" -> 2
            else -> throw NoSuchFieldException("No such Brightness: $name")
        }
}
