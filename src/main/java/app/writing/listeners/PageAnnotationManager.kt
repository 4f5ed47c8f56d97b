/*
 * Builds per-page annotation lists for a document side panel from a weakly held PdfDocumentSession
 * and the page cache PageCacheManager keeps under the document's key. rebuildPageIndex must run
 * first: it maps each page key to its position and fills one null slot per page, and
 * loadPageAnnotations fills a slot only for keys in that map. refreshPage, saveDocument and
 * selectRecording reload one page and notify pageListener, and collectAnnotations turns shape and
 * quiz objects into MaskingSortKey entries ordered by privacy level. The four listener fields are
 * called directly and through the ListReloader and OutlineListener wrappers.
 */
package app.writing.listeners

import android.util.ArrayMap
import app.document.core.DocumentManager
import app.drawing.model.AnnotationType
import app.pagestore.PageCacheManager
import app.pagestore.PageModel
import app.pagestore.PageObjectStore
import app.pdf.session.PdfDocumentSession
import app.settings.ConfigManager
import util.ListSorter
import util.ListUtils
import annotation.QuizAnnotation
import annotation.ShapeInformation
import annotation.TypedAnnotation
import bookmark.Bookmark
import bookmark.Outline
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationItem
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationPage
import java.lang.ref.WeakReference
import app.filemanager.option.PrivacyLevel
import app.filemanager.option.SideContentType

class PageAnnotationManager {
    /**
     * Held weakly, so once the session is collected every lookup here returns null or 0, or
     * returns early.
     */
    var documentRef: WeakReference<PdfDocumentSession>? = null
    var pageRenderer: SyncStateListener? = null
    var pageListener: SyncCallbacks? = null
    var selectionHandler: ErrorCallbacks? = null
    var navigationHandler: PageEventListener? = null
    var pageScroller: ToolListener? = null
    /**
     * Maps a page key to its zero-based position in pdfDoc.pages; rebuildPageIndex rebuilds it in
     * full.
     */
    val pageIndexMap = ArrayMap<String, Int>()
    /**
     * Holds one slot per page in page order; a slot stays null until loadPageAnnotations builds
     * that page.
     */
    val pageAnnotations = ArrayList<AnnotationPage?>()

    /**
     * Returns null when the item has no referenceKey or the page has no cached model; otherwise
     * the page's store looks the object up by the item's pageIndex and that key.
     */
    fun findLinkedAnnotation(pageKey: String, hyperLinkedItem: AnnotationItem): TypedAnnotation? {
        val referenceKey = hyperLinkedItem.referenceKey ?: return null
        val store = getAnnotationMap()?.get(pageKey)
        return store?.getObject(hyperLinkedItem.pageIndex, referenceKey)
    }

    /**
     * Indexes into the document's named destinations; returns null when the document or its list
     * is gone.
     */
    fun getPageItem(index: Int): Bookmark? {
        val pdfDoc = documentRef?.get() ?: return null
        val namedDests = pdfDoc.namedDests ?: return null
        return ListUtils.elementAtOrNull(index, namedDests)
    }

    /**
     * Null when the document is gone; otherwise the page cache for its docKey, keyed by page key.
     */
    fun getAnnotationMap(): Map<String, PageModel>? {
        val docId = getDocumentId() ?: return null
        return PageCacheManager.getDocumentCache(docId)
    }

    fun getDocumentId(): String? {
        return documentRef?.get()?.docKey
    }

    // The names the editor uses for the document reference and for rebuilding and releasing.
    var documentItemRef: WeakReference<PdfDocumentSession>?
        get() = documentRef
        set(value) {
            documentRef = value
        }

    /** Key of the document the lists are built for, or null once it is gone. */
    fun currentDocKey(): String? = documentRef?.get()?.getDocumentKey()

    fun refresh() = rebuildPageIndex()

    fun release() = dispose()

    fun getDocumentHolder(): PdfDocumentSession? {
        return documentRef?.get()
    }

    fun getPageList(): MutableList<Outline>? {
        return documentRef?.get()?.outlines
    }

    /**
     * Returns 0 once the document is released, so a loop over the pages simply does not run.
     */
    fun getPageCount(): Int {
        return documentRef?.get()?.getPageCount() ?: 0
    }

    fun getPageIndex(pageKey: String): Int? {
        val pdfDoc = documentRef?.get() ?: return null
        return pdfDoc.getPageIndex(pageKey)
    }

    /**
     * Searches linearly for the first named destination whose pageKey equals uri. A match reports
     * its index through onItemError and no match calls onEnd; a null uri or a missing document
     * calls neither.
     */
    fun selectByUri(uri: String?) {
        if (uri == null) return
        val pdfDoc = documentRef?.get() ?: return
        val namedDests = pdfDoc.namedDests ?: return
        var matchIndex = -1
        val limit = namedDests.size
        for (i in 0 until limit) {
            val item = ListUtils.elementAtOrNull(i, namedDests)
            if (item?.pageKey == uri) {
                matchIndex = i
                break
            }
        }
        if (matchIndex >= 0) {
            selectionHandler?.onItemError(matchIndex, uri)
        } else {
            selectionHandler?.onEnd()
        }
    }

    fun navigateToPage(
        pageIndex: Int,
        pageOffset: Int,
        isAnimated: Boolean,
        isForced: Boolean,
        isCurrentPage: Boolean,
    ) {
        // Forwarded only while the side panel shows navigation content; for any other content type
        // nothing happens.
        if (ConfigManager.getSideContentType() == SideContentType.NAVIGATION) {
            navigationHandler?.onPageLayout(pageIndex, pageOffset, isAnimated, isForced)
        }
    }

    /** The open document's key, as a saved page is matched against it. */
    val documentId: String?
        @JvmName("documentIdOf") get() = getDocumentId()

    /**
     * A page's objects and annotation layer were saved: its entries in the annotation list are
     * read again and its side list row loads its thumbnail anew.
     */
    fun saveDocument(pageKey: String) {
        refreshPage(pageKey)
        navigationHandler?.onPageNamed(pageKey)
    }

    /**
     * The page's slot is rebuilt first, so pageListener is told only after the new entries are in
     * place.
     */
    fun refreshPage(pageKey: String) {
        loadPageAnnotations(pageKey)
        pageListener?.onFailure(pageKey)
    }

    /** One side panel list, as the editor asks it to reload when the document changes. */
    fun interface ListReloader {
        fun reload()
    }

    // The side panel's lists under the names the editor reloads them by; each reload is the
    // list's own start signal, as dispose sends them all.
    val thumbnailList: ListReloader? get() = navigationHandler?.let { h -> ListReloader { h.onPageAdded() } }
    val outlineList: ListReloader? get() = pageRenderer?.let { r -> ListReloader { r.onSyncStart() } }
    val bookmarkList: ListReloader? get() = selectionHandler?.let { h -> ListReloader { h.onBegin() } }
    val annotationList: ListReloader? get() = pageListener?.let { l -> ListReloader { l.onStart() } }

    /** The outline list as the editor drives it: show one outline, or rebuild the tree. */
    interface OutlineListener {
        fun selectOutline(key: String)
        fun reloadOutlines()
    }

    /**
     * Maps selectOutline to onSyncItem and reloadOutlines to onSyncDone on pageRenderer; null
     * while no renderer is set.
     */
    val outlineListener: OutlineListener?
        get() = pageRenderer?.let { r ->
            object : OutlineListener {
                override fun selectOutline(key: String) = r.onSyncItem(key)
                override fun reloadOutlines() = r.onSyncDone()
            }
        }

    /** The editor fragment registered as the page scroller; cleared when it is destroyed. */
    var listener: ToolListener?
        get() = pageScroller
        set(value) {
            pageScroller = value
        }

    /**
     * Sends each list the same start call its ListReloader wraps and skips any listener that is
     * null. It clears neither pageIndexMap nor pageAnnotations.
     */
    fun dispose() {
        navigationHandler?.onPageAdded()
        pageRenderer?.onSyncStart()
        selectionHandler?.onBegin()
        pageListener?.onStart()
    }

    /**
     * Clears and refills pageAnnotations with one null slot per page before loading.
     * loadPageAnnotations only writes to indexes already below the list size. pageIndexMap is
     * cleared too, so it holds only keys of current pages.
     */
    fun rebuildPageIndex() {
        val pdfDoc = documentRef?.get() ?: return
        val pages = pdfDoc.pages ?: return
        pageAnnotations.clear()
        pageIndexMap.clear()
        val pageCount = pages.size
        for (i in 0 until pageCount) {
            val page = pages[i]
            // Keys are taken in page order, so pageIndexMap[key] is also that page's slot in
            // pageAnnotations.
            pageIndexMap[page.key] = i
            pageAnnotations.add(null)
        }
        // Loading runs only after the map is complete, because loadPageAnnotations drops any key
        // that is not yet in pageIndexMap.
        documentRef?.get()?.pages?.forEach { page ->
            loadPageAnnotations(page.key)
        }
    }

    /**
     * Builds a new AnnotationPage in a fixed order: at most one drawing or shape entry, then valid
     * references leaving this page, then masking, pen, image, textbox and sticky note objects.
     * Returns without change when the document, the cache or the page key is missing.
     */
    fun loadPageAnnotations(pageId: String) {
        val pdfDoc = documentRef?.get() ?: return
        val annotationCaches = getAnnotationMap() ?: return
        if (!pageIndexMap.containsKey(pageId)) return
        val pageIndex = pageIndexMap[pageId] ?: -1
        if (pageIndex < 0) return

        val pageAnnotation = AnnotationPage(pageIndex, pageId)

        // Null when the cache has no model for this page; the drawing step is then skipped.
        val annotationStore = if (annotationCaches.containsKey(pageId)) {
            annotationCaches[pageId]
        } else null

        if (annotationStore != null) {
            // Takes the first snapshot entry whose type is ball pen, highlighter or shape and
            // keeps its type and key. reset() is called on the annotations afterwards whether or
            // not such an entry is found.
            val drawingItem = ListUtils.toList(annotationStore.annotations.snapshot("getLastDrawingObjectInfo"))
                .firstNotNullOfOrNull { info ->
                    when {
                        info.type == AnnotationType.drawingBallPen.value ||
                            info.type == AnnotationType.drawingHighlighter.value ->
                            info.type to info.key

                        info.type == AnnotationType.shape.value ->
                            info.type to info.key

                        else -> null
                    }
                }
            annotationStore.annotations.reset()
            if (drawingItem != null) {
                pageAnnotation.addItem(
                    AnnotationItem(
                        AnnotationItem.LinkType.NONE,
                        drawingItem.first,
                        drawingItem.second,
                    ),
                )
            }
        }

        val noteReferences = ArrayList<ReferenceLink>()
        val highlightRefs = pdfDoc.highlightRefs
        if (highlightRefs != null) {
            for (ref in highlightRefs) {
                // A reference counts as leaving this page when its source uri contains pageId.
                if (ref.source.uri.contains(pageId, false)) {
                    noteReferences.add(ref)
                }
            }
        }
        for (ref in noteReferences) {
            // Invalid references are dropped; each kept item carries the reference's type value
            // and the reference itself.
            if (!DocumentManager.isReferenceValid(ref)) continue
            val pageIndex2 = ref.referenceType.value
            pageAnnotation.addItem(
                AnnotationItem(
                    AnnotationItem.LinkType.REFERENCE_SOURCE,
                    pageIndex2,
                    ref,
                ),
            )
        }

        // references pointing into this page, keyed by the annotation key taken from their uri
        val noteRefPages = ArrayMap<String, ReferenceLink>()
        val noteRefs = pdfDoc.noteRefs
        if (noteRefs != null) {
            for (ref2 in noteRefs) {
                if (ref2.destination.uri.contains(pageId, false)) {
                    val uri = ref2.destination.uri
                    val containsBelvirix = uri.contains("belvirixRD", false)
                    // Skips the first three segments. For "a/b/c/d/e/f" the tail is [d, e, f], and
                    // the key is "f", the third tail element. The uri must contain "belvirixRD" and
                    // have at least six segments.
                    val parts = uri.split("/")
                    val tail = ArrayList<String>()
                    var index = 3
                    val size = parts.size
                    while (index < size) {
                        tail.add(parts[index])
                        index += 1
                    }
                    // ok is false unless the uri contains belvirixRD. For "x/y/z/belvirixRD" the
                    // tail has one element, so nothing is stored.
                    val pair = android.util.Pair(containsBelvirix, tail)
                    val ok = pair.first
                    val list = pair.second
                    if (ok && list.size >= 3) {
                        val markId = list[2].toCharArray()
                        // When two references yield the same key, the later one in noteRefs
                        // replaces the earlier.
                        noteRefPages[String(markId)] = ref2
                    }
                }
            }
        }

        if (annotationCaches.containsKey(pageId)) {
            val markableStore = annotationCaches[pageId]
            if (markableStore != null) {
                // Every entry except drawing ball pen and highlighter is kept, in snapshot order.
                val markables = ArrayList<Pair<Int, String>>()
                val raw = markableStore.annotations.snapshot("getMarkableAnnotationTypeAndKeys")
                for (info in raw) {
                    if (info.type != AnnotationType.drawingBallPen.value &&
                        info.type != AnnotationType.drawingHighlighter.value
                    ) {
                        markables.add(Pair(info.type, info.key))
                    }
                }
                markableStore.annotations.reset()
                for (item in markables) {
                    val type = item.first
                    val key = item.second
                    // Masking and annotation pen types always become plain entries. Image, textbox
                    // and sticky note objects become REFERENCE_DEST entries when a reference
                    // points at their key, and any other type is skipped.
                    val annotItem: AnnotationItem = when {
                        type == AnnotationType.masking.value ||
                            type == AnnotationType.annotationMasking.value -> {
                            AnnotationItem(
                                AnnotationItem.LinkType.NONE,
                                type,
                                key,
                            )
                        }

                        type == AnnotationType.annotationBallPen.value ||
                            type == AnnotationType.annotationHighlighter.value -> {
                            AnnotationItem(
                                AnnotationItem.LinkType.NONE,
                                type,
                                key,
                            )
                        }

                        type == AnnotationType.imageFile.value ||
                            type == AnnotationType.textbox.value ||
                            type == AnnotationType.stickyNote.value -> {
                            if (!noteRefPages.containsKey(key)) {
                                AnnotationItem(
                                    AnnotationItem.LinkType.NONE,
                                    type,
                                    key,
                                )
                            } else {
                                // When a reference matches but fails isReferenceValid, the object
                                // is skipped entirely rather than added as a plain entry.
                                val ref3 = noteRefPages[key] ?: continue
                                if (!DocumentManager.isReferenceValid(ref3)) continue
                                AnnotationItem(
                                    AnnotationItem.LinkType.REFERENCE_DEST,
                                    ref3.referenceType.value,
                                    ref3,
                                )
                            }
                        }

                        else -> continue
                    }
                    pageAnnotation.addItem(annotItem)
                }
            }
        }

        // The index is checked against the list size before writing, and the slot is replaced, not
        // appended.
        if (pageIndex < pageAnnotations.size) {
            pageAnnotations[pageIndex] = pageAnnotation
        }
    }

    /**
     * Walks the loaded pages in order and adds a MaskingSortKey for each markable object that is a
     * ShapeInformation (value getAccuracy) or a QuizAnnotation (value getScore). An object that is
     * both adds two keys, and pages that are still null are skipped.
     */
    fun collectAnnotations(): ArrayList<PageObjectStore.MaskingSortKey> {
        val byPage = ArrayList<PageObjectStore.MaskingSortKey>()
        for (page in pageAnnotations) {
            if (page == null) continue
            // If the cache is gone, the keys collected so far are returned without sorting.
            val annotationMap = getAnnotationMap() ?: return byPage
            val annotationStore = annotationMap[page.pageKey]
            val markableObjects = annotationStore?.getMarkableObjects()
            if (annotationStore != null && markableObjects != null) {
                for (entry in markableObjects) {
                    val annotationModel = annotationStore.findAnnotation(entry.second)
                    val shapeInfo = annotationModel as? ShapeInformation
                    if (shapeInfo != null) {
                        byPage.add(
                            PageObjectStore.MaskingSortKey(
                                page,
                                shapeInfo.getAccuracy(),
                                entry.second,
                            ),
                        )
                    }
                    val quizAnnotation = annotationModel as? QuizAnnotation
                    if (quizAnnotation != null) {
                        byPage.add(
                            PageObjectStore.MaskingSortKey(
                                page,
                                quizAnnotation.getScore(),
                                entry.second,
                            ),
                        )
                    }
                }
            }
        }

        val privacyLevel = ConfigManager.getPrivacyLevel()
        // LOW sorts with ByValueAscComparator and then with ValidFirstComparator, HIGH sorts with
        // ByValueDescComparator, and any other level keeps page order. Lists of zero or one entry
        // are never sorted; with LOW and three entries, sortWith runs twice.
        val sorter = when (privacyLevel) {
            PrivacyLevel.LOW -> {
                if (byPage.size > 1) {
                    ListSorter.sortWith(byPage, ByValueAscComparator())
                }
                if (byPage.size > 1) {
                    ValidFirstComparator()
                } else {
                    null
                }
            }

            PrivacyLevel.HIGH -> {
                if (byPage.size > 1) {
                    ByValueDescComparator()
                } else {
                    null
                }
            }

            else -> null
        }
        if (sorter != null) {
            ListSorter.sortWith(byPage, sorter)
        }
        return byPage
    }

    /**
     * Sets mirrored on every shape and dirty on every quiz object of the page to highlighted, then
     * passes skipAnimation to the page scroller's setMode. If the cache is gone nothing happens,
     * not even setMode, but a page with no model still reaches setMode.
     */
    fun updateAnnotationVisibility(pageKey: String, skipAnimation: Int, highlighted: Boolean) {
        val annotationMap = getAnnotationMap() ?: return
        val annotationStore = annotationMap[pageKey]
        val markableObjects = annotationStore?.getMarkableObjects()
        if (annotationStore != null && markableObjects != null) {
            for (entry in markableObjects) {
                val annotationModel = annotationStore.findAnnotation(entry.second)
                val shapeInfo = annotationModel as? ShapeInformation
                if (shapeInfo != null) {
                    shapeInfo.mirrored = highlighted
                }
                val quizAnnotation = annotationModel as? QuizAnnotation
                if (quizAnnotation != null) {
                    quizAnnotation.dirty = highlighted
                }
            }
        }
        pageScroller?.setMode(skipAnimation)
    }

    // Called by WritingFragment.handleRecordingUri.
    /**
     * A reference was added whose URI names [pageKey] (the component after the document key):
     * that page's entries in the annotation list are read again, as [refreshPage] does.
     */
    fun selectRecording(pageKey: String) = refreshPage(pageKey)
}
