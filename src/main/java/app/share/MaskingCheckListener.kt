/*
 * Records an answer to a masking check on one page. The callback bumps the correct or wrong count
 * on the masking and on the masking annotation with the key, writes each changed list back to the
 * document's object files, refreshes the page and closes the balloon popup.
 */
package app.share

import app.drawing.model.StoragePaths
import app.pagestore.PageCacheManager
import app.pagestore.PageObjectStore
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.masking.MaskingCheckLayout

/**
 * pageIndex must lie inside the open document's page list, because get throws for an index out of
 * range; maskingKey selects the entries to count.
 */
class MaskingCheckListener(
    private val pageIndex: Int,
    private val activity: WritingViewActivity,
    private val maskingKey: String
) : MaskingCheckLayout.OnMaskingCheckListener {
    override fun onStateChanged(isCorrect: Boolean) {
        val writingFragment = activity.writingFragment
        val pdfSession = writingFragment?.pdfDocument
        if (pdfSession != null) {
            val pages = pdfSession.pages
            val pdfDocKey = pdfSession.getDocKey()
            val page = pages?.get(pageIndex)
            if (page != null) {
                val pageKey = page.pageKey

                // When no cached page model exists, nothing is counted or saved, but the page is
                // still refreshed.
                PageCacheManager.getPageCache(
                    pdfDocKey,
                    pageKey
                )?.let { pageModel ->
                    val docKey = pageModel.documentKey
                    // Objects are stored under the page model's own document key, and that key is
                    // also passed to both save calls.
                    val documentObjectPath = StoragePaths.getDocumentObjectsPath(docKey)

                    // For example, a masking with correct = 2 that is answered correctly becomes
                    // 3, and then the whole masking list is saved, not only that entry.
                    pageModel.maskings.findByKey(maskingKey)?.let { masking ->
                        if (isCorrect) {
                            masking.correct = masking.correct + 1
                        } else {
                            masking.wrong = masking.wrong + 1
                        }
                        PageObjectStore.ObjectFileIo.saveMaskings(
                            documentObjectPath,
                            docKey,
                            pageKey,
                            pageModel.maskings.toArrayList()
                        )
                    }
                    // This list is checked separately from the maskings, so a key found in both
                    // lists is counted once in each.
                    pageModel.maskingAnnotations.findByKey(maskingKey)?.let { maskingAnnotation ->
                        if (isCorrect) {
                            maskingAnnotation.correctCount = maskingAnnotation.correctCount + 1
                        } else {
                            maskingAnnotation.wrongCount = maskingAnnotation.wrongCount + 1
                        }
                        PageObjectStore.ObjectFileIo.saveMaskingAnnotations(
                            documentObjectPath,
                            docKey,
                            pageKey,
                            pageModel.maskingAnnotations.toArrayList()
                        )
                    }
                }
                activity.pageAnnotationManager.refreshPage(page.pageKey)
            }

            // The popup is hidden whenever a document is open, even when it has no page list.
            val ballonContainer = activity.ballonPopupContainer
            if (ballonContainer != null) {
                ballonContainer.hidePopup(false, null)
            }
        }
    }
}
