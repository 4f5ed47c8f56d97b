/*
 * Keeps deleteCheckDocs's view model, document key and an index across its pause. invokeSuspend
 * saves the resumed value and re-enters the static deleteCheckDocs with this frame.
 */
package globalsearch;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel", f = "GlobalViewModel.kt", l = 323, m = "deleteCheckDocs")
public final class DeleteCheckDocsContinuation extends ContinuationImpl {

    public GlobalSearchViewModel viewModel;

    public String documentKey;

    public int index;

    /**
     * Resumed value, stored by invokeSuspend before re-entry.
     */
    public Object result;

    /**
     * Resume point, with the sign bit added by invokeSuspend on each resume.
     */
    public int label;

    public final GlobalSearchViewModel owner;

    public DeleteCheckDocsContinuation(GlobalSearchViewModel globalSearchViewModel, Continuation<? super DeleteCheckDocsContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = globalSearchViewModel;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        return GlobalSearchViewModel.deleteCheckDocs(this.owner, null, this);
    }
}
