/*
 * Cancel-button listener for PDF processing that adds accessors: callers attach the running
 * processor through setProcessorRef and read the result through isCancelled. A click sets the flag
 * first, then cancels the processor if the weak reference is set and not yet cleared.
 */
package app.mainui;

import android.view.View;

import com.belvirix.androidpdfium.PdfProcessor;

import java.lang.ref.WeakReference;

public final class PdfCancelClickListener implements View.OnClickListener {
    public boolean cancelled;
    public WeakReference<PdfProcessor> processorRef;

    public final boolean isCancelled() {
        // Once a click sets it, nothing here resets it to false, so a reused listener keeps
        // reporting cancellation.
        return this.cancelled;
    }

    /** The processor a cancel stops; null once its run is over. */
    public final void setProcessorRef(WeakReference<PdfProcessor> ref) {
        this.processorRef = ref;
    }

    @Override
    public final void onClick(View view) {
        this.cancelled = true;
        WeakReference<PdfProcessor> weakReference = this.processorRef;
        boolean hasProcessor = true;
        if (weakReference != null) {
            // A cleared reference means the processor has already been collected, so the click
            // only leaves the flag set.
            if (weakReference.get() == null) {
                hasProcessor = false;
            }
            if (hasProcessor) {
                WeakReference<PdfProcessor> weakReference2 = this.processorRef;
                if (weakReference2 != null) {
                    PdfProcessor pdfProcessor = weakReference2.get();
                    if (pdfProcessor != null) {
                        pdfProcessor.cancel();
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
    }
}
