package app.document.core;

import android.content.Context;

import app.callbacks2.ScrollListener;
import app.pdf.session.PdfDocumentSession;

import com.belvirix.androidpdfium.PdfDocument;
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Coroutine body that runs the split copy with every captured argument passed through unchanged.
 */
@fl.e_2(c = "com.belvirix.flexcilnote.data.DocumentManager$splitCopyPagesTemplateAndPdf$3", f = "DocumentManager.kt", l = {}, m = "invokeSuspend")
public final class SplitCopyPagesContinuation extends fl.i_2 implements Function2 {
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

    public SplitCopyPagesContinuation(Context context, PdfDocumentSession sourceDocument, PdfDocumentSession targetPdfDocument, Map<String, PdfDocument> pdfDocuments, List<DocumentManager.TemplatePage> templatePages, String fileName, List<DocumentPage> targetItems, Map<String, String> nameMap, int templateStartIndex, List<String> targetItemIds, Map<String, String> metadataMap, boolean keepSource, List<String> extraIds, ScrollListener progressCallback, dl.a_2<? super SplitCopyPagesContinuation> continuation) {
        super(2, (dl.a_2) continuation);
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
    public final dl.a_2<Unit> create(Object obj, @NotNull dl.a_2<?> continuation) {
        // Builds a fresh instance from the same captured fields, so each start runs with identical
        // inputs and only the continuation differs.
        return (dl.a_2<Unit>) (dl.a_2) new SplitCopyPagesContinuation(this.$context, this.$sourceDocument, this.$targetPdfDocument, this.$pdfDocuments, this.$templatePages, this.$fileName, this.$targetItems, this.$nameMap, this.$templateStartIndex, this.$targetItemIds, this.$metadataMap, this.$keepSource, this.$extraIds, this.$progressCallback, (dl.a_2) continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SplitCopyPagesContinuation) (Object) create((vl.h0_2) obj, (dl.a_2) obj2)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        // Never returned, because the body has no suspension point.
        el.a_2 coroutineSuspended = el.a_2.COROUTINE_SUSPENDED;
        // Rethrows if the incoming result carries a failure, before any copying starts.
        zk.q_2.b(obj);
        // The two zeros are passed as fixed arguments here; progress events reach the listener
        // through the adapter.
        DocumentManager.performSplitCopyPages(this.$context, this.$sourceDocument, this.$targetPdfDocument, this.$pdfDocuments, this.$templatePages, this.$fileName, this.$targetItems, this.$nameMap, this.$templateStartIndex, 0, 0, this.$targetItemIds, this.$metadataMap, this.$keepSource, this.$extraIds, new SplitCopyPagesCallback(this.$progressCallback));
        return Unit.a;
    }
}
