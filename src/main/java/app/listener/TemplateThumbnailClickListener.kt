/*
 * Handles clicks on the template thumbnail area. Option 0 rebuilds the template tabs, and any
 * other option previews the first selected custom template. The preview loads the template's
 * thumbnail bitmap from its thumbnail directory and then notifies the custom layout's listener.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import app.control.DrawingResources

class TemplateThumbnailClickListener(private val layout: NoteEditLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> layout.setupTemplateTabs()
            else -> {
                val templateCustomLayout = layout.customTemplateLayout
                if (templateCustomLayout != null) {
                    // The selection is read from the adapter's items, and the first selected item
                    // in list order is used.
                    val templateCustomData = templateCustomLayout.templateListAdapter
                    // 선택된 사용자 템플릿 중 첫 번째 항목
                    val selectedTemplate = templateCustomData.items.filter { it.isSelected }[0]
                    val selectedTemplateFileName = selectedTemplate.fileName
                    if (selectedTemplateFileName != null) {
                        // The path is the thumbnail directory with the thumbnail file name
                        // appended; the same directory is passed to toThumbnailFileName.
                        val thumbnailCategory = TemplateDataProvider.getTemplateThumbnailDir(selectedTemplate)
                        val thumbnailBitmap = DrawingResources.loadBitmap(
                            "$thumbnailCategory${TemplateDataController.toThumbnailFileName(selectedTemplateFileName,
                                thumbnailCategory)}"
                        )
                        templateCustomLayout.showTemplatePreview(thumbnailBitmap, item = selectedTemplate)
                    }
                    // The listener is notified even when the selected item has no file name and no
                    // preview was shown.
                    templateCustomLayout.listener?.onTemplateSelected()
                }
            }
        }
    }
}
