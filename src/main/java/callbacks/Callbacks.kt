/*
 * Turns a TaggedJob into a CompletableFuture by handing the job a fresh future to complete.
 */
package callbacks

import java.util.concurrent.CompletableFuture
import jobs.TaggedJob

object FutureAdapter {
    /** A future that [job] completes. */
    @JvmStatic
    fun create(job: TaggedJob): CompletableFuture<Any?> = CompletableFuture<Any?>().also(job::attach)
}
