package app.document.core;

import android.content.Context;

import app.callbacks2.ScrollListener;
import app.pdf.session.PdfDocumentSession;

import com.belvirix.androidpdfium.PdfDocument;
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage;

import java.util.List;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that runs the split copy with every captured argument passed through unchanged.
 */
@DebugMetadata(c = "com.belvirix.flexcilnote.data.DocumentManager$splitCopyPagesTemplateAndPdf$3", f = "DocumentManager.kt", l = {}, m = "invokeSuspend")
public final class SplitCopyPagesContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $context;
    public final String $fileName;
    public final boolean $keepSource;
    public final Map<String, String> $metadataMap;
    public final Map<String, String> $nameMap;
    public final Map<String, PdfDocument> $pdfDocuments;
    public final PdfDocumentSession $sourceDocument;
    public final List<String> $targetItemIds;
    public final List<DocumentPage> $targetItems;
    public final PdfDocumentSession $targetPdfDocument;
    public final List<DocumentManager.TemplatePage> $templatePages;
    public final int $templateStartIndex;
    public final List<String> $extraIds;
    public final ScrollListener $progressCallback;

    public SplitCopyPagesContinuation(Context context, PdfDocumentSession sourceDocument, PdfDocumentSession targetPdfDocument, Map<String, PdfDocument> pdfDocuments, List<DocumentManager.TemplatePage> templatePages, String fileName, List<DocumentPage> targetItems, Map<String, String> nameMap, int templateStartIndex, List<String> targetItemIds, Map<String, String> metadataMap, boolean keepSource, List<String> extraIds, ScrollListener progressCallback, Continuation<? super SplitCopyPagesContinuation> continuation) {
        super(2, (Continuation) continuation);
        this.$context = context;
        this.$sourceDocument = sourceDocument;
        this.$targetPdfDocument = targetPdfDocument;
        this.$pdfDocuments = pdfDocuments;
        this.$templatePages = templatePages;
        this.$fileName = fileName;
        this.$targetItems = targetItems;
        this.$nameMap = nameMap;
        this.$templateStartIndex = templateStartIndex;
        this.$targetItemIds = targetItemIds;
        this.$metadataMap = metadataMap;
        this.$keepSource = keepSource;
        this.$extraIds = extraIds;
        this.$progressCallback = progressCallback;
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        // Builds a fresh instance from the same captured fields, so each start runs with identical
        // inputs and only the continuation differs.
        return (Continuation<Unit>) (Continuation) new SplitCopyPagesContinuation(this.$context, this.$sourceDocument, this.$targetPdfDocument, this.$pdfDocuments, this.$templatePages, this.$fileName, this.$targetItems, this.$nameMap, this.$templateStartIndex, this.$targetItemIds, this.$metadataMap, this.$keepSource, this.$extraIds, this.$progressCallback, (Continuation) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SplitCopyPagesContinuation) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Never returned, because the body has no suspension point.
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the incoming result carries a failure, before any copying starts.
        ResultKt.throwOnFailure(obj);
        // The two zeros are passed as fixed arguments here; progress events reach the listener
        // through the adapter.
        DocumentManager.performSplitCopyPages(this.$context, this.$sourceDocument, this.$targetPdfDocument, this.$pdfDocuments, this.$templatePages, this.$fileName, this.$targetItems, this.$nameMap, this.$templateStartIndex, 0, 0, this.$targetItemIds, this.$metadataMap, this.$keepSource, this.$extraIds, new SplitCopyPagesCallback(this.$progressCallback));
        return Unit.INSTANCE;
    }
}
