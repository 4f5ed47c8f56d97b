/*
 * Wraps WebView so pages can load with an optional bearer token and page start and finish are
 * reported to belvirixWebViewListener. The listener is read at each event, so it can be set after
 * inflation.
 */
package com.belvirix.flexcilnote.ui.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebChromeClient
import app.webview.BelvirixWebViewClient
import app.webview.PageCallback
import app.webview.WebViewListener

class BelvirixWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    var belvirixWebViewListener: WebViewListener? = null
        get() = field
        set(listener) {
            field = listener
        }

    fun loadAuthorizedUrl(url: String?, token: String?) {
        // The listener hears onCancel before every load, whether or not a token is given.
        belvirixWebViewListener?.onCancel()
        if (token != null) {
            // A token of "abc" adds the header Authorization: Bearer abc to this request; a null
            // token loads with no extra headers.
            loadUrl(
                url, mutableMapOf("Authorization" to "Bearer ".plus(
                    token
                ))
            )
        } else {
            loadUrl(url)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        settings.javaScriptEnabled = true
        // Page start maps to onPrepare and page finish maps to onRelease.
        val pageCallback: PageCallback = object : PageCallback {
            override fun onStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                belvirixWebViewListener?.onPrepare()
            }

            override fun onFinished(view: WebView?, url: String?) {
                belvirixWebViewListener?.onRelease()
            }
        }
        val viewClient = BelvirixWebViewClient()
        viewClient.listener = pageCallback
        webViewClient = viewClient
        webChromeClient = WebChromeClient()
    }

    companion object {
        private val DEFAULT_STATE: Int = 0
    }
}
