/*
 * Hands out the standard kotlinx dispatchers, plus one shared executor-backed dispatcher for
 * singleThread.
 */
package com.belvirix.androidpdfium.internal

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class DefaultDispatcherProvider : DispatcherProvider {

    override fun unconfined(): CoroutineDispatcher = Dispatchers.Unconfined

    override fun default_(): CoroutineDispatcher = Dispatchers.Default

    override fun main(): CoroutineDispatcher = Dispatchers.Main

    override fun io(): CoroutineDispatcher = Dispatchers.IO

    /*
      Dispatcher backed by a single daemon thread.
     */
    override fun singleThread(): ExecutorCoroutineDispatcher = singleThread

    companion object {
        /**
         * Built once with the companion and shared by every instance. It is never closed here, and
         * with one thread its tasks run one at a time in submission order.
         */
        val singleThread: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor {
            Thread(it).apply {
                isDaemon = true
            }
        }.asCoroutineDispatcher()
    }
}
