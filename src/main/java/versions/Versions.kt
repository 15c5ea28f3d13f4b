/*
 * Caches library versions by name, read from properties files on the class path; one shared
 * INSTANCE serves all callers.
 */
package versions

import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class LibraryVersions private constructor() {
    private val versions = ConcurrentHashMap<String, String>()

    /** The version that the class path resource /[name].properties records, or [UNKNOWN]. */
    fun versionOf(name: String): String =
        versions.getOrPut(name) {
            // A missing file and a file without a version key both yield UNKNOWN. That result is
            // cached too, so the resource is read once per name.
            javaClass.getResourceAsStream("/$name.properties")?.use { Properties().apply { load(it) }.getProperty("version") }
                ?: UNKNOWN
        }

    companion object {
        const val UNKNOWN = "UNKNOWN"

        @JvmField val INSTANCE = LibraryVersions()
    }
}
