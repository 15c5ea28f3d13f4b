/*
 * Declares the single-method resize callback, which a Kotlin lambda can implement.
 */
package viewresize

/** The caller's: told when a resize is done. */
fun interface ResizeCallback {
    fun onResized()
}
