package com.belvirix.flexcilnote

import app.document.core.DocumentManager
import app.document.model.AttachmentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem

class ReplaceAllPagesAction(
    private val info: DocumentInfo,
    private val item: TemplateItem
) : () -> Unit {
    
    override fun invoke() {
        // The attachment pairs the template key with the document's current page option.
        val attachmentInfo = AttachmentInfo(item.key, info.getPageOption())
        DocumentManager.replaceAllPages(info.templateInfoPath, attachmentInfo, "MainreplaceAllPages")
    }
}
