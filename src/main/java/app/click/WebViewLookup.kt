/*
 * Each call looks up the find-password web view inside the given layout and returns null if it is
 * not found.
 */
package app.click

import android.webkit.WebView
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.edu.R

class WebViewLookup(private val layout: DMCFindPasswordLayout) :
    () -> WebView? {
    override fun invoke(): WebView? {
        return layout.findViewById(R.id.id_dmc_find_password_webview)
    }
}
