package app.share;

import app.callbacks2.ProcessingResultListener;
import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.collections.CollectionsKt;

/**
 * Listener that applies one stored reference to the writing fragment once processing completes.
 */
public final class OpenDocumentCallback implements ProcessingResultListener {
    public final WritingViewActivity activity;
    public final Reference2 reference;

    public OpenDocumentCallback(WritingViewActivity activity, Reference2 reference) {
        this.activity = activity;
        this.reference = reference;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onComplete() {
        Reference2 reference2 = this.reference;
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            // The single reference is wrapped in a one-element list; when the fragment is gone
            // nothing is applied and the reference is dropped.
            fragment.applyReferences(CollectionsKt.listOf(reference2));
        }
    }

    @Override
    public void onDismiss() {
    }
}
