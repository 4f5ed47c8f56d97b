/*
 * When processing completes, hands the stored reference link to the activity's current writing
 * fragment as a one-element list through applyReferences. onStart and onDismiss do nothing.
 */
package app.share;

import app.callbacks2.ProcessingResultListener;
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import kotlin.collections.CollectionsKt;

public final class OpenDocumentCallback implements ProcessingResultListener {
    public final WritingViewActivity activity;
    public final ReferenceLink reference;

    public OpenDocumentCallback(WritingViewActivity activity, ReferenceLink reference) {
        this.activity = activity;
        this.reference = reference;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onComplete() {
        ReferenceLink reference2 = this.reference;
        // The fragment is looked up at completion time, and when none is attached the reference is
        // not applied.
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.applyReferences(CollectionsKt.listOf(reference2));
        }
    }

    @Override
    public void onDismiss() {
    }
}
