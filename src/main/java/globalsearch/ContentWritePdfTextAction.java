/*
 * Indexes the full text of one PDF page for global search as a two-argument suspend block. create
 * copies the captured page, keys, order, page index and view model into a new instance for a fresh
 * continuation. invoke runs that copy with Unit, and the body hands one PdfText record to
 * saveContentAsync.
 */
package globalsearch;

import com.belvirix.androidpdfium.PdfPage;
import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

import app.document.core.SearchResultType;

@DebugMetadata(c = "com.belvirix.flexcilnote.data.globalSearch.GlobalSearchViewModel$contentWrite$pdfText$1", f = "GlobalViewModel.kt", l = {}, m = "invokeSuspend")
public final class ContentWritePdfTextAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PdfPage page;

    public final String fileKey;

    public final String pageKey;

    public final String documentKey;

    public final int order;

    public final int pageIndex;

    public final GlobalSearchViewModel viewModel;

    // Mind the key order: str is the file key, str2 the page key and str3 the document key, unlike
    // the annotation block's constructor.
    public ContentWritePdfTextAction(PdfPage pdfPage, String str, String str2, String str3, int i10, int i11, GlobalSearchViewModel globalSearchViewModel, Continuation<? super ContentWritePdfTextAction> continuation) {
        super(2, (Continuation) continuation);
        this.page = pdfPage;
        this.fileKey = str;
        this.pageKey = str2;
        this.documentKey = str3;
        this.order = i10;
        this.pageIndex = i11;
        this.viewModel = globalSearchViewModel;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ContentWritePdfTextAction(this.page, this.fileKey, this.pageKey, this.documentKey, this.order, this.pageIndex, this.viewModel, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ContentWritePdfTextAction) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        PdfPage pdfPage = this.page;
        // A null page saves nothing, and the block completes with Unit either way.
        if (pdfPage != null) {
            String str = pdfPage.getAllText();
            // A page with no text still gets a record with empty content, so every non-null page
            // is written.
            if (str == null) {
                str = "";
            }
            // The stored page number is one more than pageIndex, so pageIndex 0 is saved as page
            // 1.
            this.viewModel.saveContentAsync(new GlobalSearchContentDaoData(SearchResultType.PdfText, str, this.fileKey, this.pageKey, this.documentKey, this.order, this.pageIndex + 1));
        }
        return Unit.INSTANCE;
    }
}
