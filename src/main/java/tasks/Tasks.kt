/*
 * Defines task listeners and a completion source whose task can be completed only once.
 */
package tasks

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun onFailure(error: Exception)
}

interface CancelListener {
    fun onCancel()
}

class CompletionSource {
    @JvmField val task = Task()

    class Task {
        @Volatile @JvmField var isSuccessful = false

        /** Completes the task successfully, once. */
        fun complete() {
            // A second call throws IllegalStateException and leaves the task successful.
            check(!isSuccessful) { "Task is already complete" }
            isSuccessful = true
        }
    }
}
