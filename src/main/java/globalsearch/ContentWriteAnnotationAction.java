/*
 * Indexes a page's PDF annotation texts for global search as a two-argument suspend block. create
 * copies the captured view model, keys, order and page index into a new instance bound to a fresh
 * continuation, and invoke runs that copy at once. The body walks the list in order and queues one
 * PdfAnnotation record per text not yet in the repository.
 */
package globalsearch;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

import app.document.core.SearchResultType;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel$contentWrite$annotationContent$1", f = "GlobalViewModel.kt", l = {}, m = "invokeSuspend")
public final class ContentWriteAnnotationAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final List<String> annotations;

    public final GlobalSearchViewModel viewModel;

    public final String documentKey;

    public final String fileKey;

    public final String pageKey;

    public final int order;

    public final int pageIndex;

    // The ints come first: i10 is the order and i11 the page index, kept without the +1 added
    // later; the strings are the document, file and page keys in that order.
    public ContentWriteAnnotationAction(int i10, int i11, GlobalSearchViewModel globalSearchViewModel, String str, String str2, String str3, List list, Continuation continuation) {
        super(2, continuation);
        this.annotations = list;
        this.viewModel = globalSearchViewModel;
        this.documentKey = str;
        this.fileKey = str2;
        this.pageKey = str3;
        this.order = i10;
        this.pageIndex = i11;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ContentWriteAnnotationAction(this.order, this.pageIndex, this.viewModel, this.documentKey, this.fileKey, this.pageKey, this.annotations, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Starts the body with Unit on a new copy, never on this instance.
        return ((ContentWriteAnnotationAction) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        List<String> list = this.annotations;
        // A null or empty list writes nothing, yet the block still returns TRUE.
        if (list != null && !list.isEmpty()) {
            GlobalSearchViewModel globalSearchViewModel = this.viewModel;
            String str = this.documentKey;
            String str2 = this.fileKey;
            String str3 = this.pageKey;
            int i10 = 0;
            for (Object obj2 : list) {
                int i11 = i10 + 1;
                // Guards the int counter against wrapping negative on lists past Integer.MAX_VALUE
                // items.
                if (i10 < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String str4 = (String) obj2;
                // Only annotations that are not stored yet get written.
                if (!globalSearchViewModel.repository.containsContent(str, SearchResultType.PdfAnnotation, str4)) {
                    // The stored page number is pageIndex + 1 and the position is the list index,
                    // so with pageIndex 4 the texts [a, b] become page 5, positions 0 and 1; the
                    // stored check passes only the document key, type and text, not the page.
                    globalSearchViewModel.saveContentAsync(new GlobalSearchContentDaoData(SearchResultType.PdfAnnotation, str4, str2, str3, str, this.order, this.pageIndex + 1, i10, 0));
                }
                i10 = i11;
            }
        }
        return Boolean.TRUE;
    }
}
