package app.camera.holder

import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun latch() {
        val holder = TaggedHolder(8)
        holder.onReady()
        assertEquals(0L, (holder.value as CountDownLatch).count)
    }
}
