package androidx.emoji2.text

import android.widget.Toast
import app.document.core.DocumentManager
import app.filemanager.option.PopupDisplayMode
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref

/**
 * The shrinker's posted task under the short name its callers use (own code, not emoji2's):
 * [kind] picks the task and how [b], [c] and [d] are read (kind 7: see its branch).
 *
 * Kind 8, posted when a document tab is dropped on a drop-here area of the editor: [b] is the
 * WritingFragment, [c] a BooleanRef set for the side areas (split) and [d] an IntRef with the
 * split side (PopupDisplayMode value). A side area opens the popup note split on that side; the
 * bottom area opens it floating.
 */
class NoteTaskRunnable(private val kind: Int, private val b: Any?, private val c: Any?, private val d: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Posted by the editor's files list once its note panel is confirmed: [b] the
            // NoteEditLayout, [c] the navigator, [d] the name. The note is made in the list's
            // folder with the panel's cover and template, as the library makes one.
            7 -> {
                val layout = b as NoteEditLayout
                val main = c as PDFFilesNavigationContainerMain
                val cover = layout.selectedCover
                val template = layout.selectedTemplate
                val files = main.filesNavigationLayout
                if (cover == null || template == null) {
                    Toast.makeText(main.context, R.string.msg_cannot_find_document, Toast.LENGTH_SHORT).show()
                } else {
                    DocumentManager.createNoteFromTemplate(main.context, files?.currentDocumentListRootKey, d as String, cover, template)
                    files?.refreshListForType()
                }
                main.setProcessingActive(true)
            }
            8 -> {
                val fragment = b as WritingFragment
                if ((c as Ref.BooleanRef).element) {
                    fragment.toggleSplitPopup((d as Ref.IntRef).element, true, true)
                } else {
                    ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)
                    fragment.popupNoteContainer?.setVisibleWithAnimation(true)
                }
            }
        }
    }
}
