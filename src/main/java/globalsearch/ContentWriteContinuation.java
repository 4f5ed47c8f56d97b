/*
 * Holds contentWrite's state between suspension points: the view model, the three keys, order,
 * page index and a pending content value survive each pause. invokeSuspend records the resumed
 * value and calls the static contentWrite again with this frame.
 */
package globalsearch;

import java.io.Serializable;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel", f = "GlobalViewModel.kt", l = {458, 471}, m = "contentWrite")
public final class ContentWriteContinuation extends ContinuationImpl {

    // Last value the coroutine was resumed with, either a plain result or a failure.
    public Object result;

    // Resume point; invokeSuspend sets its sign bit before re-entering contentWrite.
    public int label;

    public GlobalSearchViewModel viewModel;

    public String documentKey;

    public String fileKey;

    public Serializable pendingContent;

    public String pageKey;

    public int order;

    public int pageIndex;

    public final GlobalSearchViewModel owner;

    public ContentWriteContinuation(GlobalSearchViewModel globalSearchViewModel, Continuation<? super ContentWriteContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = globalSearchViewModel;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        return GlobalSearchViewModel.contentWrite(this.owner, null, null, null, 0, null, 0, this);
    }
}
