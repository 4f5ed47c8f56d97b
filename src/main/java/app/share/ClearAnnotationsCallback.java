/*
 * When a processing step completes, shows the caution title for clearing all annotations. It then
 * either posts a ViewPostRunnable for the open PDF session or calls clearAllAnnotations on the
 * activity directly. onStart and onDismiss do nothing.
 */
package app.share;

import androidx.fragment.app.ViewPostRunnable;
import app.callbacks2.ProcessingResultListener;
import app.pdf.session.PdfDocumentSession;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.writingView.WritingFragment;

import java.util.List;

public final class ClearAnnotationsCallback implements ProcessingResultListener {
    public final WritingViewActivity activity;

    public ClearAnnotationsCallback(WritingViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onComplete() {
        WritingViewActivity.showTitle(activity, R.string.clear_all_annotations_caustion_title);
        PdfDocumentSession session = null;
        WritingFragment fragment = activity.writingFragment;
        if (fragment != null) {
            session = fragment.getPdfDocument();
        }
        List<?> list = session != null ? session.getPages() : null;
        // The posted path needs both a session and a non-null page list. A missing fragment,
        // session or page list falls back to clearing the annotations on the activity right away.
        if (session != null && list != null) {
            // Posting to the decor view queues the runnable on that view's message queue, so it
            // runs after onComplete has returned rather than inside it.
            activity.getWindow().getDecorView().post(
                    new ViewPostRunnable(session, 9, activity)
            );
        } else {
            WritingViewActivity.clearAllAnnotations(activity);
        }
    }

    @Override
    public void onDismiss() {
    }
}
