/*
 * Defers one of two jobs as a Runnable: copying a shared audio file and then updating the UI, or a
 * PDF keyword search. Each constructor fixes the kind and fills generic argument slots, which run
 * casts back to their types.
 */
package app.mainui

import app.control.FileUtils
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pdfview.PdfView
import pdfsearch.SearchListener

// Runs one of several deferred actions, selected by kind.
internal class DeferredTask : Runnable {
    /**
     * Selects the branch in run: 1 copies shared audio, any other value runs a PDF search. (Kind 0,
     * another version's restore from a backup file, is in DeferredTaskOtherParts.kt.)
     */
    private val kind: Int
    /**
     * Source file path for kind 1, search keyword for kind 2.
     */
    private val text: String
    /**
     * Slots by kind. Kind 1: firstArg is the target path, secondArg the shared audio path,
     * thirdArg the activity. Kind 2: PdfView, nullable SearchListener, page list. The casts in run
     * depend on this layout.
     */
    private val firstArg: Any?
    private val secondArg: Any?
    private val thirdArg: Any?

    constructor(writingViewActivity: WritingViewActivity, srcFilePath: String, targetPath: String, sharedAudioFilePath: String) {
        kind = 1; text = srcFilePath; firstArg = targetPath; thirdArg = writingViewActivity; secondArg = sharedAudioFilePath
    }
    constructor(pdfView: PdfView, keyword: String, searchListener: SearchListener?, pageList: List<*>) {
        kind = 2; firstArg = pdfView; text = keyword; secondArg = searchListener; thirdArg = pageList
    }

    override fun run() {
        when (kind) {
            1 -> {
                val targetPath = firstArg as String
                val writingViewActivity = thirdArg as WritingViewActivity
                val sharedAudioFilePath = secondArg as String
                try {
                    // A false result and a thrown exception both end in refreshOnUi. Only a
                    // successful copy posts UiActionTask 7 to the activity's decor view, handing
                    // it the target and shared audio paths.
                    val copied = FileUtils.copyFile(text, targetPath, "onAudioShare", true)
                    if (!copied) {
                        WritingViewActivity.refreshOnUi(writingViewActivity)
                    } else {
                        val decorView = writingViewActivity.getWindow().getDecorView()
                        decorView.post(androidx.fragment.app.UiActionTask(7, targetPath, writingViewActivity, sharedAudioFilePath))
                    }
                } catch (th: Exception) {
                    WritingViewActivity.refreshOnUi(writingViewActivity)
                }
            }
            else -> {
                val pdfView = firstArg as PdfView
                val searchListener = secondArg as SearchListener?
                val list = thirdArg as List<*>
                // The search runs on whichever thread runs this task, over the given page list.
                pdfView.performSearch(text, searchListener, list)
            }
        }
    }
}
