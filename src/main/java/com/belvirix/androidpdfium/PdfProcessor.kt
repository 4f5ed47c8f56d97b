/*
 * Applies a configured list of modifications to a PDF document in order, and reports progress,
 * success, failure or cancellation to an optional delegate on the main dispatcher. processDocument
 * launches one coroutine in a scope built from a single-thread dispatcher, a supervisor job and an
 * exception handler. process picks or creates the output document and applies each modification,
 * checking for cancellation between steps. cancel notifies the delegate, then cancels the shared
 * job.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.internal.DefaultDispatcherProvider
import com.belvirix.androidpdfium.internal.DispatcherProvider
import com.belvirix.androidpdfium.internal.Modification
import java.util.concurrent.CancellationException
import kotlinx.coroutines.*

/**
 * Asynchronous worker to handle serial execution of [PdfProcessor.configuration.modifications] on a [PdfProcessor.configuration.processedDocument]
 * Dispatchers used for processing are supplied by a [DispatcherProvider].
 */
public class PdfProcessor(
    private val configuration: PdfProcessorConfiguration,
    private var provider: DispatcherProvider
) {
    constructor(configuration: PdfProcessorConfiguration) : this(
        configuration,
        DefaultDispatcherProvider()
    )

    public var delegate: PdfProcessorDelegate? = null

    private var job = SupervisorJob()

    private val dispatcher: CoroutineDispatcher = provider.singleThread()

    // Any uncaught non-cancellation exception from a launched coroutine is reported to the
    // delegate as a failure.
    private val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        this@PdfProcessor.delegate?.processorFailed(this@PdfProcessor)
    }

    private var scope = CoroutineScope(dispatcher + job + exceptionHandler)

    /**
     * Creates new empty document
     */
    private suspend fun newDocument(): PdfDocument? {
        val doc = withContext(provider.main()) {
            PdfLibrary.nativeCreateNewDocument()
        }
        // A native handle of 0 means creation failed, so no wrapper is built.
        return if (doc != 0L) PdfDocument(doc) else null
    }

    /**
     * Process each modification of document
     * @param scope scope whose job is checked for cancellation between modifications
     */
    private suspend fun process(scope: CoroutineScope): PdfDocument? {
        // The configured document is preferred; if it is null and creation fails, null is
        // returned, which processDocument reports as failure.
        val output = configuration.processedDocument ?: newDocument() ?: kotlin.run {
            return null
        }
        val allModifications = configuration.modifications.size
        configuration.modifications.forEachIndexed { index, modification ->
            if (scope.coroutineContext[Job]?.isActive == false) {
                throw CancellationException()
            }

            // A false result stops processing; earlier modifications stay applied to output.
            if (!modification.apply(output)) {
                return null
            }
            withContext(provider.main()) {
                // Progress is one-based, e.g. with 3 modifications the first call reports 1 of 3.
                delegate?.processor(this@PdfProcessor, index + 1, allModifications)
            }
        }
        return output
    }

    /**
     * Cancel operation
     */
    public fun cancel() {
        delegate?.processorCancelled(this)
        job.cancel()
    }

    /**
     * Attempts to process document sequentially. Uses [CoroutineScope] created during initialization.
     */
    public fun processDocument() {
        scope.launch {
            try {
                val result = process(this)
                if (result != null) {
                    withContext(provider.main()) {
                        delegate?.processorFinished(this@PdfProcessor, result)
                    }
                } else {
                    withContext(provider.main()) {
                        delegate?.processorFailed(this@PdfProcessor)
                    }
                }
            } catch (e: CancellationException) {
                withContext(provider.main()) {
                    delegate?.processorFailed(this@PdfProcessor)
                }
                // Rethrowing lets the coroutine end as cancelled instead of completing normally.
                throw e
            }
        }
    }

}
