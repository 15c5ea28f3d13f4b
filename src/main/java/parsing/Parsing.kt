/*
 * An IOException raised when input can't be parsed.
 */
package parsing

import java.io.IOException

class ParserException(message: String?) : IOException(message)
