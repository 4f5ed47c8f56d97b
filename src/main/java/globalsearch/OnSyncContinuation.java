/*
 * Preserves onSync's locals across its many suspension points: the document, page and file keys,
 * the page and document indices with their counts, a synced count, a progress value, the current
 * DocumentPage, the sync file info and four untyped saved objects. invokeSuspend stores the
 * resumed value and calls the static onSync again with this frame.
 */
package globalsearch;

import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel", f = "GlobalViewModel.kt", l = {584, 611, 627, 640, 698, 707, 716}, m = "onSync")
public final class OnSyncContinuation extends ContinuationImpl {

    public DocumentPage syncResult;

    public String pageKey;

    public String fileKey;

    public int pageIndex;

    public int pageCount;

    public int documentIndex;

    public int documentCount;

    public int syncedCount;

    public double progress;

    public Object result;

    // Resume point; the sign bit is added by invokeSuspend.
    public int label;

    public Object savedValue;

    public String documentKey;

    public Object savedItem;

    public Object savedEntry;

    public Object savedElement;

    public Object savedTarget;

    public GlobalSearchViewModel.SyncFileInfo syncFileInfo;

    public final GlobalSearchViewModel owner;

    public OnSyncContinuation(GlobalSearchViewModel globalSearchViewModel, Continuation<? super OnSyncContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = globalSearchViewModel;
    }

    @Override
    public final Object invokeSuspend(@NotNull Object it) {
        this.result = it;
        // The sign bit marks a resumed call so the suspend function reuses this frame.
        this.label |= Integer.MIN_VALUE;
        // onSync receives nothing but the owner and this frame, so these fields carry its progress
        // between pauses.
        return GlobalSearchViewModel.onSync(this.owner, this);
    }
}
