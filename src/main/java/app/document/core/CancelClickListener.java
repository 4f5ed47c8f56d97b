/*
 * Click handler that sets the public canceled flag and, when a controller was given, switches that
 * controller's message to the canceled progress text. The flag is only ever set to true here and
 * is never reset.
 */
package app.document.core;

import android.view.View;

import app.callbacks2.ProcessingLayoutController;

import com.belvirix.flexcilnote.edu.R;

public final class CancelClickListener implements View.OnClickListener {
    public boolean canceled;
    public final ProcessingLayoutController listener;

    public CancelClickListener(ProcessingLayoutController controller) {
        this.listener = controller;
    }

    @Override
    public final void onClick(View view) {
        this.canceled = true;
        ProcessingLayoutController processingLayoutController = this.listener;
        if (processingLayoutController != null) {
            processingLayoutController.setMessageRes(R.string.progressing_msg_canceled);
        }
    }
}
