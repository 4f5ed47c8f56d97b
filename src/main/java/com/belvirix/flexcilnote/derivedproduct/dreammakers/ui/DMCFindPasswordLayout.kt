/*
 * Hosts a WebView that loads the find-password page from a string resource once inflation
 * finishes. It switches between the page, a progress overlay and an error panel as loading
 * proceeds. WebViewClient callbacks drive the companion helpers: page start shows the page and
 * progress, page finish hides progress, and a main-frame error hides the page and shows a message.
 * The retry button reloads the page, and the close button reports through the Completion listener.
 * The layout consumes every touch.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import app.click.Completion

class DMCFindPasswordLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {


    /**
     * Child views are resolved lazily on first use, so they must not be touched before inflation
     * has added them.
     */
    private val progressLayout: ViewGroup by lazy { findViewById(R.id.find_password_progress_layout) }

    private val errorView: ViewGroup by lazy { findViewById(R.id.layout_load_failed) }

    private val tvErrorMessage: TextView by lazy { findViewById(R.id.tv_load_failed) }

    private val findWebView: WebView by lazy { findViewById(R.id.id_dmc_find_password_webview) }

    companion object {
        const val DEFAULT_STATE = 0

        /**
         * The helpers take the layout explicitly. The page is made INVISIBLE rather than GONE, so
         * it keeps its space under the error panel.
         */
        fun showError(view: DMCFindPasswordLayout, message: String) {
            view.findWebView.visibility = View.INVISIBLE
            view.hideProgress()
            view.errorView.visibility = View.VISIBLE
            view.tvErrorMessage.text = message
        }

        fun showLoading(view: DMCFindPasswordLayout) {
            view.findWebView.visibility = View.VISIBLE
            view.errorView.visibility = View.INVISIBLE
            view.progressLayout.visibility = View.VISIBLE
        }

        fun reloadFindWebView(view: DMCFindPasswordLayout) {
            view.findWebView.reload()
        }
    }

    fun hideProgress() {
        progressLayout.visibility = GONE
    }

    /**
     * Set only through setOnFindActionListener. While it is null, the close button does nothing.
     */
    var onFindActionListener: Completion? = null
        private set

    fun setOnFindActionListener(listener: Completion) {
        onFindActionListener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        (findViewById<View>(R.id.ib_close) as ImageButton?)?.setOnClickListener {
            onFindActionListener?.apply {
                onComplete()
            }
        }
        (findViewById<View>(R.id.btn_load_retry) as Button?)?.setOnClickListener {
            //새로고침.
            reloadFindWebView(this)
        }
        // The client is installed before loadUrl below, so the first page start, finish or error
        // reaches these callbacks.
        findWebView.webViewClient = object : WebViewClient() {
            /**true를 반환하여 WebView에서 URL 이동이 일어나지 않게 하는 용도로 사용.*/
            override fun shouldOverrideUrlLoading(
                webView: WebView?, webResource: WebResourceRequest?
            ): Boolean {
                // Returning true for every request keeps the page on the URL loaded here, so links
                // tapped inside it never open.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgress()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failures of subresources such as images are ignored. A null request falls
                // through and is treated like a main-frame error.
                if (request?.isForMainFrame == false) return
                // The error code is appended in brackets, for example ERROR_HOST_LOOKUP shows as
                // [-2].
                val errorMessage = "블러오는데 실패하였습니다. 다시 시도바랍니다. [${error?.errorCode}]"
                // Only a main page error replaces the page with the error view.
                showError(this@DMCFindPasswordLayout, errorMessage)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Every page start, including one from the retry button's reload, hides the error
                // panel and brings back the page and the progress overlay.
                showLoading(this@DMCFindPasswordLayout)
            }
        }
        findWebView.settings.let {
            //웹뷰 폭 Full 화면 및 컨텐츠 모양 변경을 위하여 설정.
            it.loadWithOverviewMode = true
            it.useWideViewPort = true
        }
        val findPasswordUrl = context.getString(R.string.dmc_find_password_url)
        // The page starts loading as soon as inflation completes, before the layout is attached or
        // shown.
        findWebView.loadUrl(findPasswordUrl)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming every touch stops taps from falling through this overlay to the login views
        // underneath.
        return true
    }
}
