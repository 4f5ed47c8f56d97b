package globalsearch;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

/**
 * Frame for the suspend function searchInDocsPage, which has a single suspension point: the view
 * model's hasSearchableContent (it keeps nothing across its one delay).
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel", f = "GlobalViewModel.kt", l = 246, m = "searchInDocsPage")
public final class SearchInDocsPageContinuation extends ContinuationImpl {

    public Object result;

    public int label;

    public final GlobalSearchViewModel owner;

    public SearchInDocsPageContinuation(GlobalSearchViewModel globalSearchViewModel, Continuation<? super SearchInDocsPageContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = globalSearchViewModel;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        // The null argument is ignored on resume; the function restores its state from this frame.
        return this.owner.hasSearchableContent(null, this);
    }
}
