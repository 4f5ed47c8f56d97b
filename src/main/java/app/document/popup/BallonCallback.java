/*
 * Turns a finished processing step into an open-in-new-tab request for one file. On completion it
 * asks the popup layout for its action listener and passes that listener the stored file key;
 * start and dismiss do nothing.
 */
package app.document.popup;

import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout;

import app.callbacks2.ProcessingResultListener;

public final class BallonCallback implements ProcessingResultListener {

    public final DocumentGridFileItemPopupLayout layout;
    public final String fileKey;

    public BallonCallback(DocumentGridFileItemPopupLayout layout, String fileKey) {
        this.layout = layout;
        this.fileKey = fileKey;
    }

    @Override
    public final void onStart() {}

    @Override
    public final void onComplete() {
        // The listener is read at completion time, and if it is null completion does nothing.
        PopupActionListener listener = layout.getPopupListener();
        if (listener != null) {
            listener.onOpenInNewTab(fileKey);
        }
    }

    @Override
    public final void onDismiss() {}
}
