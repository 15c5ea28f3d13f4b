/*
 * Declares a query that binds its arguments onto a compiled program, by index and by type.
 */
package sqlite

/** The caller's compiled statement. */
interface SqlProgram {
    fun bindNull(index: Int)

    fun bindBlob(index: Int, value: ByteArray)

    fun bindDouble(index: Int, value: Double)

    fun bindLong(index: Int, value: Long)

    fun bindString(index: Int, value: String)
}

interface SqlQuery {
    fun getSql(): String?

    fun getArgCount(): Int

    fun bindTo(binder: SqlProgram)
}
