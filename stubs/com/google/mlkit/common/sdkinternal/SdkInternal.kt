// Stand-in for ML Kit's common SDK internals: the shared preferences holder and the worker executor.
package com.google.mlkit.common.sdkinternal

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SharedPrefManager(@JvmField val context: Context)

object MLTaskExecutor {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun workerThreadExecutor(): ExecutorService = worker
}
