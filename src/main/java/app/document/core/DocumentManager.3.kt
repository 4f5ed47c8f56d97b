package app.document.core

import al.a0_2
import android.graphics.Bitmap
import androidx.collection.ArraySet
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.LinkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import annotation.TypedKey
import annotation.converter.AnnotationConverter
import app.drawing2.FileLocation
import app.drawing2.PageRect
import app.drawing.model.AnnotationType
import app.drawing.model.DocumentKind
import app.drawing.model.GotoItemType
import app.filemanager.option.AnnotationScope
import app.pdf.settings.AppSettings
import geometry.BitmapDecoder
import bookmark.Outline
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData
import com.belvirix.flexcilnote.data.GlobalSearchPageDaoData
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import tordadex.ImageCache
import globalsearch.GlobalSearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.pagestore.ObjectFileIo
import vl.x0_2
import java.io.File
import java.lang.ref.WeakReference

// This excerpt is part of the DocumentManager object. It shows the routine that sets up one
// document from its PDF: it writes the page records, outlines and annotation objects to disk and
// feeds the global search index. The members used here but declared in other parts are listed below.
//   fun buildBookmarkTree(outline: Outline, bookmark: PdfBookmark, list: ArrayList<DocumentPage>)
object DocumentManager {
    /**
     * A weak reference, so a view model that has been collected turns off search indexing instead
     * of being kept alive. Null or cleared means no document or page records are written.
     */
    @JvmField
    var cachedDocumentRef: WeakReference<GlobalSearchViewModel>? = null

    /**
     * Writes page records, outlines, converted annotation objects and the cover thumbnail for one
     * document, and feeds the search index. The callback gets onComplete before the annotation
     * pass, onProgress per page, and onEnd only when the whole run completes.
     */
    fun exportDocument(
        docInfo: DocumentInfo,
        pdfDocument: PdfDocument,
        useCover: Boolean,
        callback: ProcessingListener?,
    ) {
        val docDir = docInfo.getDocumentDir()
        val objectsDir = docInfo.getObjectsDir()
        val objectsFile = File(objectsDir)
        if (!objectsFile.exists()) {
            objectsFile.mkdirs()
        }

        val attachmentImageDir = docInfo.getAttachmentImageDir()
        val attachmentImageFile = File(attachmentImageDir)
        if (!attachmentImageFile.exists()) {
            attachmentImageFile.mkdirs()
        }

        // types and intArray must name the same subtypes. types picks which PDF annotations are
        // read, and intArray is stored in every DocumentPage. Notes always get LINK only. Other
        // documents also get LINK only when n() is false; otherwise b, c, f, d and e each add
        // their group.
        val types = arrayListOf<PdfAnnotationSubTypes>()
        val intArray = ArraySet<Int>()

        if (docInfo.type == DocumentKind.type_note.value) {
            types.add(PdfAnnotationSubTypes.LINK)
            intArray.add(PdfAnnotationSubTypes.LINK.value)
        } else {
            val subtypes = arrayListOf<PdfAnnotationSubTypes>()
            if (AppSettings.extraSettings.n()) {
                subtypes.add(PdfAnnotationSubTypes.LINK)
                if (AppSettings.extraSettings.b()) {
                    subtypes.add(PdfAnnotationSubTypes.UNDERLINE)
                    subtypes.add(PdfAnnotationSubTypes.HIGHLIGHT)
                }
                if (AppSettings.extraSettings.c()) {
                    subtypes.add(PdfAnnotationSubTypes.INK)
                    subtypes.add(PdfAnnotationSubTypes.LINE)
                    subtypes.add(PdfAnnotationSubTypes.SQUARE)
                    subtypes.add(PdfAnnotationSubTypes.CIRCLE)
                    subtypes.add(PdfAnnotationSubTypes.POLYLINE)
                    subtypes.add(PdfAnnotationSubTypes.POLYGON)
                }
                if (AppSettings.extraSettings.f()) {
                    subtypes.add(PdfAnnotationSubTypes.FREETEXT)
                }
                if (AppSettings.extraSettings.d()) {
                    subtypes.add(PdfAnnotationSubTypes.STAMP)
                }
                if (AppSettings.extraSettings.e()) {
                    subtypes.add(PdfAnnotationSubTypes.TEXT)
                }
            } else {
                subtypes.add(PdfAnnotationSubTypes.LINK)
            }

            types.addAll(subtypes)

            val ints = ArraySet<Int>()
            if (AppSettings.extraSettings.n()) {
                ints.add(PdfAnnotationSubTypes.LINK.value)
                if (AppSettings.extraSettings.b()) {
                    ints.add(PdfAnnotationSubTypes.UNDERLINE.value)
                    ints.add(PdfAnnotationSubTypes.HIGHLIGHT.value)
                }
                if (AppSettings.extraSettings.c()) {
                    ints.add(PdfAnnotationSubTypes.INK.value)
                    ints.add(PdfAnnotationSubTypes.LINE.value)
                    ints.add(PdfAnnotationSubTypes.SQUARE.value)
                    ints.add(PdfAnnotationSubTypes.CIRCLE.value)
                    ints.add(PdfAnnotationSubTypes.POLYLINE.value)
                    ints.add(PdfAnnotationSubTypes.POLYGON.value)
                }
                if (AppSettings.extraSettings.f()) {
                    ints.add(PdfAnnotationSubTypes.FREETEXT.value)
                }
                if (AppSettings.extraSettings.d()) {
                    ints.add(PdfAnnotationSubTypes.STAMP.value)
                }
                if (AppSettings.extraSettings.e()) {
                    ints.add(PdfAnnotationSubTypes.TEXT.value)
                }
            } else {
                ints.add(PdfAnnotationSubTypes.LINK.value)
            }
            intArray.addAll(ints)
        }

        val documentKey = docInfo.getDocumentKey()
        val pageArray = ArrayList<DocumentPage>()
        val pageCount = pdfDocument.getPageCount()
        // A page whose size cannot be read is left out of pageArray, so pageArray can hold fewer
        // entries than pageCount. The later passes look pages up by PDF index with getOrNull.
        for (i in 0 until pageCount) {
            val pageSize = try {
                pdfDocument.getPageSize(i) ?: continue
            } catch (_: Exception) {
                continue
            }
            try {
                val rect = PageRect(0f, 0f, pageSize.width, pageSize.height)
                val loc = FileLocation(documentKey, i)
                pageArray.add(DocumentPage(loc, rect, intArray))
            } catch (_: Exception) {
            }
        }

        // Pages are saved before outlines are built, because outlines and annotations refer to the
        // page keys created here.
        DocumentPage.PageStore.savePages(documentKey, docDir, pageArray)

        val currentPage: DocumentPage? = a0_2.A(pageArray)
        docInfo.setCurrentPage(currentPage?.key)

        val outlineList = ArrayList<Outline>()
        val bookmarks = pdfDocument.getBookmarkManager().getRootBookmark().children
        for (bookmark in bookmarks) {
            // A bookmark without a destination gets GotoItemType.none and an empty page key. A
            // destination past the last page also gets an empty key but stays goto.
            val bookmarkName = bookmark.name ?: ""
            val pageIndex = bookmark.destination?.pageIndex
            val gotoType = if (pageIndex == null) GotoItemType.none else GotoItemType.goto
            val pageKey = pageIndex?.let {
                pageArray.getOrNull(it)?.key
            } ?: ""

            val outline = Outline(bookmarkName, pageKey, gotoType.value, pageIndex)
            buildBookmarkTree(outline, bookmark, pageArray)
            outlineList.add(outline)
        }

        Outline.OutlineUtil.writeOutlines(docInfo.getDocumentKey(), docInfo.getOutlinesDir(), outlineList)

        if (callback != null) {
            callback.onComplete("add Annotation")
        }

        // A null result means no page is opened for annotations. The pass then only feeds search
        // and checks for cancellation.
        val annotatedPagesIndices = pdfDocument.getAnnotatedPagesIndices(types)

        val pageKeyArray = ArrayList<String?>()
        for (it in pageArray) {
            pageKeyArray.add(it.key)
        }

        val pageCount2 = pdfDocument.getPageCount()
        val docDir2 = docInfo.getDocumentKey()
        val extraSettings = AppSettings.extraSettings.m()
        var docType = DocumentKind.type_pdf.value
        var globalSearchDocument: GlobalSearchDocumentDaoData? = null
        val viewModelRef = cachedDocumentRef
        val viewModel = viewModelRef?.get()

        // Search indexing needs both m() and a live view model. Without them docType stays the raw
        // PDF kind value and is never mapped to a scope.
        if (extraSettings && viewModel != null) {
            docType = docInfo.type
            // Planners and notes are indexed under the NOTES scope, and PDFs and directories under
            // PDFS. Any other kind keeps docInfo.type unchanged.
            if (docType == DocumentKind.type_planner.value || docType == DocumentKind.type_note.value) {
                docType = AnnotationScope.NOTES.value
            } else if (docType == DocumentKind.type_pdf.value || docType == DocumentKind.type_directory.value) {
                docType = AnnotationScope.PDFS.value
            }

            // globalSearchDocument is set only when this call inserts the document record. Only
            // then is finishDocumentIndexing started at the end.
            if (!viewModel.isDocIndexed(docDir2)) {
                val name = docInfo.name
                val size = pageArray.size
                val date = docInfo.createDate
                val documentData = GlobalSearchDocumentDaoData(name, docDir2, docType, size, date, false)
                globalSearchDocument = documentData
                viewModel.insertDocumentData(documentData)
            }
        }

        for (i2 in 0 until pageCount2) {
            if (callback != null) {
                // The second argument is the last page index, so a one-page document reports (0,
                // 0).
                callback.onProgress(i2, pageCount2 - 1)
            }

            // Declared per page, outside the annotation branch, so pages without annotations pass
            // an empty list to text indexing.
            val textBoxList = ArrayList<TextBox>()
            if (annotatedPagesIndices != null && annotatedPagesIndices.contains(i2)) {
                val documentPage = pageArray.getOrNull(i2)
                if (documentPage != null) {
                    val pdfiumPage = pdfDocument.loadPage(i2)
                    if (pdfiumPage != null) {
                        val pageInfo = pdfiumPage.getPageInfo()
                        val rect = Rect(0f, 0f, pageInfo.width, pageInfo.height)
                        val annotations = ArrayList<TypedAnnotation>()
                        val annotCount = pdfiumPage.getAnnotCount()
                        for (j in 0 until annotCount) {
                            val annotation = pdfiumPage.getAnnot(j)
                            // Only subtypes chosen above are converted. Any other annotation is
                            // skipped.
                            if (annotation != null && annotation.subtype in types) {
                                val annotList = AnnotationConverter.buildObjectsFromAnnotation(
                                    pageKeyArray,
                                    documentPage,
                                    pageInfo,
                                    rect,
                                    annotation,
                                )
                                if (annotList != null) {
                                    for (obj in annotList) {
                                        annotations.add(obj)
                                    }
                                    annotation.close()
                                }
                            }
                        }

                        // Keys are looked up by PDF page index. A null key skips every save for
                        // the page.
                        val pageKey = pageKeyArray.getOrNull(i2)
                        val objToSave = ArrayList<TypedKey>()
                        // Hyperlinks are kept out of the page object list. They are stored on
                        // their own through LinkStore further down.
                        val filteredByLink = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            if (element.type != AnnotationType.hyperlink.value) {
                                filteredByLink.add(element)
                            }
                        }
                        for (el in filteredByLink) {
                            objToSave.add(TypedKey(el.type, el.key))
                        }

                        // If the page object list fails to save, continue skips every later save
                        // for this page, along with its cancellation check and its search
                        // indexing.
                        try {
                            if (objToSave.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.savePageObjects(objectsDir, docInfo.getDocumentKey(), pageKey, objToSave)
                            }
                        } catch (e0: Exception) {
                            e0.printStackTrace()
                            continue
                        }

                        val shapeList = ArrayList<Shape>()
                        val filteredByTypeShape = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            // drawingBallPen is also picked up by the DrawingShape filter below.
                            // Whether an element lands in one list or both is decided only by the
                            // as? casts.
                            if (element.type == AnnotationType.drawingBallPen.value || element.type == AnnotationType.drawingHighlighter.value) {
                                filteredByTypeShape.add(element)
                            }
                        }
                        for (el in filteredByTypeShape) {
                            val shapeVal = el as? Shape
                            if (shapeVal != null) {
                                shapeList.add(shapeVal)
                            }
                        }
                        try {
                            if (shapeList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveDrawings(objectsDir, docInfo.getDocumentKey(), pageKey, shapeList)
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                        val drawingShapeList = ArrayList<DrawingShape>()
                        val filteredByTypePageObj = ArrayList<TypedAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.shape.value || element.type == AnnotationType.drawingBallPen.value) {
                                filteredByTypePageObj.add(element)
                            }
                        }
                        for (el in filteredByTypePageObj) {
                            val drawingShapeVal = el as? DrawingShape
                            if (drawingShapeVal != null) {
                                drawingShapeList.add(drawingShapeVal)
                            }
                        }
                        try {
                            if (drawingShapeList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveDrawingShapes(objectsDir, docInfo.getDocumentKey(), pageKey, drawingShapeList)
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }

                        val shapeInfoList = ArrayList<ShapeInformation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.masking.value) {
                                val shapeInfoVal = element as? ShapeInformation
                                if (shapeInfoVal != null) {
                                    shapeInfoList.add(shapeInfoVal)
                                }
                            }
                        }
                        try {
                            if (shapeInfoList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveMaskings(objectsDir, docInfo.getDocumentKey(), pageKey, shapeInfoList)
                            }
                        } catch (e3: Exception) {
                            e3.printStackTrace()
                        }

                        val quizAnnotationList = ArrayList<QuizAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.annotationMasking.value) {
                                val quizAnnotationVal = element as? QuizAnnotation
                                if (quizAnnotationVal != null) {
                                    quizAnnotationList.add(quizAnnotationVal)
                                }
                            }
                        }
                        try {
                            if (quizAnnotationList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveMaskingAnnotations(objectsDir, docInfo.getDocumentKey(), pageKey, quizAnnotationList)
                            }
                        } catch (e4: Exception) {
                            e4.printStackTrace()
                        }

                        val inkAnnotationList = ArrayList<InkAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.annotationBallPen.value || element.type == AnnotationType.annotationHighlighter.value) {
                                val inkAnnotationVal = element as? InkAnnotation
                                if (inkAnnotationVal != null) {
                                    inkAnnotationList.add(inkAnnotationVal)
                                }
                            }
                        }
                        try {
                            if (inkAnnotationList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveAnnotations(objectsDir, docInfo.getDocumentKey(), pageKey, inkAnnotationList)
                            }
                        } catch (e5: Exception) {
                            e5.printStackTrace()
                        }

                        val croppedImageList = ArrayList<CroppedImageObject>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.imageFile.value) {
                                val croppedImageVal = element as? CroppedImageObject
                                if (croppedImageVal != null) {
                                    croppedImageList.add(croppedImageVal)
                                }
                            }
                        }
                        // cachedBitmap is cleared before saveImages, so the list is saved without
                        // pixels. Each bitmap goes to attachmentImageDir under the object's key. A
                        // failure here skips sticky notes, text boxes and links for the page.
                        try {
                            if (croppedImageList.isNotEmpty() && pageKey != null) {
                                for (obj in croppedImageList) {
                                    val bitmap = obj.cachedBitmap
                                    if (bitmap != null) {
                                        obj.cachedBitmap = null
                                        ImageCache.saveBitmapToPath(docInfo.getDocumentKey(), obj.key, bitmap, attachmentImageDir)
                                    }
                                }
                                ObjectFileIo.saveImages(objectsDir, docInfo.getDocumentKey(), pageKey, croppedImageList)
                            }
                        } catch (e6: Exception) {
                            e6.printStackTrace()
                            continue
                        }

                        val stickyNoteList = ArrayList<StickyNote>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.stickyNote.value) {
                                val stickyNoteVal = element as? StickyNote
                                if (stickyNoteVal != null) {
                                    stickyNoteList.add(stickyNoteVal)
                                }
                            }
                        }
                        try {
                            if (stickyNoteList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveStickyNotes(objectsDir, docInfo.getDocumentKey(), pageKey, stickyNoteList)
                            }
                        } catch (e7: Exception) {
                            e7.printStackTrace()
                            continue
                        }

                        for (element in annotations) {
                            if (element.type == AnnotationType.textbox.value) {
                                val textboxVal = element as? TextBox
                                if (textboxVal != null) {
                                    textBoxList.add(textboxVal)
                                }
                            }
                        }
                        try {
                            if (textBoxList.isNotEmpty() && pageKey != null) {
                                ObjectFileIo.saveTexts(objectsDir, docInfo.getDocumentKey(), pageKey, textBoxList)
                            }
                        } catch (e8: Exception) {
                            e8.printStackTrace()
                        }

                        val linkAnnotationList = ArrayList<LinkAnnotation>()
                        for (element in annotations) {
                            if (element.type == AnnotationType.hyperlink.value) {
                                val linkAnnotationVal = element as? LinkAnnotation
                                if (linkAnnotationVal != null) {
                                    linkAnnotationList.add(linkAnnotationVal)
                                }
                            }
                        }
                        // Unlike the other saves, this one is not wrapped in try, so an exception
                        // here leaves exportDocument.
                        if (linkAnnotationList.isNotEmpty() && pageKey != null) {
                            LinkAnnotation.LinkStore.saveLinks(objectsDir, docInfo.getDocumentKey(), pageKey, linkAnnotationList)
                        }

                        pdfiumPage.close()
                        // Cancellation is checked only after a page is finished. It is reported
                        // through onStart, not onEnd, and returns before the cover thumbnail is
                        // made.
                        if (callback != null && callback.isCancelled()) {
                            callback.onStart()
                            return
                        }
                    } else {
                        // A page that cannot be loaded skips search indexing and the cancellation
                        // check.
                        continue
                    }
                } else {
                    continue
                }
            } else if (callback != null && callback.isCancelled()) {
                callback.onStart()
                return
            }

            // Feeds the page text to the global search index
            if (!extraSettings) {
                // With m() off, pages are not reopened for text.
                continue
            }
            // The page is loaded again for its text, because the annotation pass already closed
            // its own handle.
            val pageForText = pdfDocument.loadPage(i2) ?: continue
            val pageKey2 = pageKeyArray.getOrNull(i2)
            val text = pageForText.getAllText() ?: ""
            val viewModel2 = cachedDocumentRef?.get()
            if (pageKey2 != null && viewModel2 != null) {
                val combinationKey = GlobalSearchViewModel.Companion.makeCombinationKey(docDir2, pageKey2)
                val pageDaoData = viewModel2.repository.getPageData(combinationKey)
                // No stored record counts as NONE_SAVE, the first step.
                val pageSaveOption = pageDaoData?.blackListCheck ?: SaveMode.NONE_SAVE

                // A page is checked in steps: first check, last check, then the blacklist check
                var shouldIndexText = false
                if (pageSaveOption == SaveMode.NONE_SAVE) {
                    // Each export moves a page one step along NONE_SAVE, NEED_CHECK_FIRST,
                    // NEED_CHECK_LAST, CHECK_BLACKLIST, PASS_BLACKLIST, and queues its text for
                    // indexing. A new page is recorded only when the document itself is already
                    // indexed. Pages at NORMAL_SAVE or PASS_BLACKLIST are left alone and their
                    // text is not indexed again.
                    val pageData = GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.NEED_CHECK_FIRST)
                    if (viewModel2.isDocIndexed(docDir2)) {
                        viewModel2.insertPageData(pageData)
                        shouldIndexText = true
                    }
                } else if (pageSaveOption != SaveMode.NORMAL_SAVE && pageSaveOption != SaveMode.PASS_BLACKLIST) {
                    if (pageSaveOption == SaveMode.NEED_CHECK_FIRST) {
                        // The stored page number is one-based (i2 + 1), while indexPageText gets
                        // the zero-based i2.
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.NEED_CHECK_LAST))
                    } else if (pageSaveOption == SaveMode.NEED_CHECK_LAST) {
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.CHECK_BLACKLIST))
                    } else {
                        viewModel2.savePageAsync(GlobalSearchPageDaoData(combinationKey, pageKey2, docDir2, i2 + 1, SaveMode.PASS_BLACKLIST))
                    }
                    shouldIndexText = true
                }

                if (shouldIndexText) {
                    // The text is read before launching, so closing pageForText below does not
                    // affect it. textBoxList is handed over as built for this page.
                    CoroutineScope(x0_2.c).launch {
                        viewModel2.indexPageText(combinationKey, pageKey2, docDir2, i2, text, docType, textBoxList)
                    }
                }
            }

            pageForText.close()
        }

        if (extraSettings) {
            if (globalSearchDocument != null) {
                CoroutineScope(x0_2.c).launch {
                    viewModel?.finishDocumentIndexing(docDir2, globalSearchDocument)
                }
            }
        }

        // The flag is stored only when it changes.
        if (docInfo.getIsUseCover() != useCover) {
            docInfo.setUseCover(useCover, true)
        }

        // Without a user cover, page 0 is rendered at its own size as a JPEG at quality 100. A
        // failed render leaves no thumbnail and is not reported.
        if (!useCover) {
            val cover = pdfDocument.loadPage(0)
            if (cover != null) {
                val size2 = cover.getPageInfo().getSize()
                try {
                    val bitmap = Bitmap.createBitmap(size2.width.toInt(), size2.height.toInt(), Bitmap.Config.ARGB_8888)
                    cover.renderPageWithBitmap(bitmap, 0, 0, size2.width.toInt(), size2.height.toInt(), 0, 0)
                    BitmapDecoder.saveBitmap(bitmap, BitmapDecoder.joinPath(docDir, "thumbnail"), Bitmap.CompressFormat.JPEG, 100)
                } catch (_: Exception) {
                }
                cover.close()
                cover.close()
            }
        }

        if (callback != null) {
            callback.onEnd()
        }
    }
}
