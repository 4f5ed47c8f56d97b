package app.listener

import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController

/** Template names the template lists treat specially. */
object TemplateConstants {
    /** The template new notes fall back to; the template list never deletes it. */
    const val protectedTemplateFileName: String = TemplateDataController.DEFAULT_TEMPLATE_FILE_NAME
}
