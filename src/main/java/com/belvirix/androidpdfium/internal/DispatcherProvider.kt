/*
 * Lists the coroutine dispatchers that code can request; singleThread returns an executor-backed
 * dispatcher, which can be closed.
 */
package com.belvirix.androidpdfium.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher

interface DispatcherProvider {
    fun unconfined(): CoroutineDispatcher
    fun default_(): CoroutineDispatcher
    fun main(): CoroutineDispatcher
    fun io(): CoroutineDispatcher
    fun singleThread(): ExecutorCoroutineDispatcher
}
