/*
 * Declares a supplier whose get() returns a non-null value.
 */
package util

interface Supplier {
    fun get(): Any
}
