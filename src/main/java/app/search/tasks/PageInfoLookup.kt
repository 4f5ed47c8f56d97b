package app.search.tasks

import app.pdf.session.FileHelper
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

/**
 * PDF page info of the attachment page a document page shows, while its file is open; else null.
 * The search result list maps hit rects from PDF space with it.
 */
val DocumentPage.pageInfo: PdfPageInfo?
    get() {
        val ref = attachmentPage ?: return null
        return FileHelper.getAttachment(ref.file)?.getPage(ref.index)?.pageInfo
    }
