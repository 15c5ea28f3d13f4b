/*
 * A key responder marker, and a keyboard state holding a map of long pairs.
 */
package keys

interface KeyResponder

class KeyboardState : KeyResponder {
    @JvmField val pressedKeys = HashMap<Long, Long>()
}
