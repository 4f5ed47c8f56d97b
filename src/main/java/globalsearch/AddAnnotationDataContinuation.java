/*
 * Carries addAnnotationData's state while it is suspended: the loop counters, page index, list and
 * pages-to-sync fields keep its locals. Each resume goes through invokeSuspend, which stores the
 * resumed value in result and calls the view model's static addAnnotationData again with this same
 * object.
 */
package globalsearch;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

import app.pdf.settings.NeedSyncPages;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel", f = "GlobalViewModel.kt", l = {483, 525}, m = "addAnnotationData")
public final class AddAnnotationDataContinuation extends ContinuationImpl {

    // Resume point of addAnnotationData; invokeSuspend adds the sign bit on top of it.
    public int label;

    public Object savedValue;

    public NeedSyncPages needSyncPages;

    public List savedList;

    public int index;

    public int count;

    public int pageIndex;

    public Object result;

    public final GlobalSearchViewModel owner;

    public AddAnnotationDataContinuation(GlobalSearchViewModel globalSearchViewModel, Continuation<? super AddAnnotationDataContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = globalSearchViewModel;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        return GlobalSearchViewModel.addAnnotationData(this.owner, null, this);
    }
}
