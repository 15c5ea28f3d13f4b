/*
 * Declares a shared UUID constant and an empty TrackSet type.
 */
package tracks

import java.util.UUID

object Constants {
    @JvmField val EMPTY_UUID = UUID(0L, 0L)
}

class TrackSet
