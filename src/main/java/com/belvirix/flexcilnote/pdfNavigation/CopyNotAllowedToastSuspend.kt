/*
 * Shows a short toast from a string resource on the layout's context, then has the layout report a
 * page list change.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.widget.Toast
import com.belvirix.flexcilnote.edu.R

suspend fun CopyNotAllowedToastSuspend(pagesLayout: PDFPagesNavigationLayout) {
    // The page list is then refreshed.
    Toast.makeText(pagesLayout.getContext(), R.string.copyright_msg_notallow_page_to_other, Toast.LENGTH_SHORT).show()
    pagesLayout.onPageListChanged()
}
