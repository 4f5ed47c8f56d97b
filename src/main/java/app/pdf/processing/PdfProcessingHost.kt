package app.pdf.processing

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.androidpdfium.PdfProcessorDelegate

/**
 * Delegate of a PdfProcessor that hands its outcome to one [PdfDocumentCallback]: the finished
 * document, or an error code when the run fails or is cancelled.
 */
class PdfProcessingHost(private val callback: PdfDocumentCallback) : PdfProcessorDelegate() {

    interface PdfDocumentCallback {
        /** The processor is about to run; keep it to cancel the run. */
        fun onProcessorReady(processor: PdfProcessor)

        fun onFinished(document: PdfDocument)

        fun onError(code: PdfErrorCode)
    }

    /** The outcome of one run as a single value: the finished document or the error code. */
    sealed class Result {
        class Finished(val document: PdfDocument) : Result()
        class Failed(val code: PdfErrorCode) : Result()
    }

    enum class PdfErrorCode {
        CANCELLED,
        OTHERS
    }

    override fun processorFinished(processor: PdfProcessor, document: PdfDocument) {
        callback.onFinished(document)
    }

    override fun processorCancelled(processor: PdfProcessor) {
        callback.onError(PdfErrorCode.CANCELLED)
    }

    override fun processorFailed(processor: PdfProcessor) {
        callback.onError(PdfErrorCode.OTHERS)
    }
}
