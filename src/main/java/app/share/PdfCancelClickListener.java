/*
 * Click handler that records that a click happened and cancels a PdfProcessor reachable only
 * through a WeakReference. The listener therefore does not keep the processor alive.
 */
package app.share;

import android.view.View;

import com.belvirix.androidpdfium.PdfProcessor;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class PdfCancelClickListener implements View.OnClickListener {
    public boolean clicked;
    /**
     * Set from outside. If it is null, or its processor has been collected, a click only sets
     * clicked.
     */
    public WeakReference<PdfProcessor> processorRef;

    public PdfCancelClickListener() {
    }

    @Override
    public final void onClick(View view) {
        this.clicked = true;
        boolean hasProcessor;
        if (this.processorRef != null) {
            Reference ref = this.processorRef;
            Object current;
            if (ref != null) {
                current = (PdfProcessor) ref.get();
            } else {
                current = null;
            }

            if (current != null) {
                hasProcessor = true;
            } else {
                hasProcessor = false;
            }

            // The reference is read a second time. The processor may be collected between the two
            // reads, so the second get is null-checked as well.
            if (hasProcessor) {
                Reference cancelRef = this.processorRef;
                if (cancelRef != null) {
                    PdfProcessor processor = (PdfProcessor) cancelRef.get();
                    if (processor != null) {
                        processor.cancel();
                    }
                }

            }
        }
    }
}
