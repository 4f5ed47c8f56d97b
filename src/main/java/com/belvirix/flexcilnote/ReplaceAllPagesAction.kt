package com.belvirix.flexcilnote

import app.document.core.DocumentManager
import template.AttachmentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.TemplateInfoTypeAdapterForSerialize
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.google.gson.GsonBuilder
import geometry.FileStorage
import template.PageEntryList

class ReplaceAllPagesAction(
    private val info: DocumentInfo,
    private val item: TemplateItem
) : () -> Unit {
    
    override fun invoke() {
        // Every page now draws from the document's own attachment, under the new template key.
        val attachmentInfo = AttachmentInfo(item.key, info.key)
        DocumentManager.replaceAllPages(info.templateInfoPath, attachmentInfo, "MainreplaceAllPages")
    }
}

/**
 * Once every page was moved onto one template, the document's template.info at [templateInfoPath]
 * holds that single [attachmentInfo]. [tag] names the caller, as the file helpers take it.
 */
@Suppress("UNUSED_PARAMETER")
fun DocumentManager.replaceAllPages(templateInfoPath: String, attachmentInfo: AttachmentInfo, tag: String) {
    val entryList = PageEntryList().apply { entries.add(attachmentInfo) }
    val gson = GsonBuilder()
        .registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
        .create()
    try {
        FileStorage.helper.createWriter(templateInfoPath).use { writer ->
            gson.toJson(entryList, PageEntryList::class.java, writer)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
