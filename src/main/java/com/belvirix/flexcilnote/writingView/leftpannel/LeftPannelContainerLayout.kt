/*
 * A panel holds a web view with back, forward and close buttons and a progress view. Web view
 * callbacks show the progress view when loading is prepared and hide it on release or cancel. Each
 * end refreshes the back and forward buttons from the web view's history. The layout consumes
 * every touch that reaches it, so touches do not fall through to views behind the panel.
 */
package com.belvirix.flexcilnote.writingView.leftpannel

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import app.editor.keyboard.ClickDispatcher
import app.template.ViewClickDispatcher
import app.click2.DelayedClickAction
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.webview.BelvirixWebView
import app.ui.callbacks.ActionListener
import app.webview.WebViewListener

class LeftPannelContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var progressContainer: ViewGroup? = null
    var webView: BelvirixWebView? = null

    companion object {
        @JvmField
        val DEFAULT_VALUE: Int = 0
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // FrameLayout still handles the event, but its result is ignored and true is always
        // returned.
        super.onTouchEvent(ev)
        return true
    }

    fun setActionListener(listener: ActionListener?) {
    }

    /**
     * The buttons are set INVISIBLE rather than GONE, so they keep their space. A missing web view
     * hides both.
     */
    fun updateNavButtons() {
        val backBtn = this.findViewById<View?>(R.id.id_back_btn) as? ImageButton
        if (webView?.canGoBack() == true) {
            backBtn?.visibility = View.VISIBLE
        } else {
            backBtn?.visibility = View.INVISIBLE
        }
        val forwardBtn = this.findViewById<View?>(R.id.id_forward_btn) as? ImageButton
        if (webView?.canGoForward() == true) {
            forwardBtn?.visibility = View.VISIBLE
        } else {
            forwardBtn?.visibility = View.INVISIBLE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressContainer = this.findViewById<View?>(R.id.id_webview_progress) as? ViewGroup

        webView = this.findViewById<View?>(R.id.id_pannel_webview) as? BelvirixWebView
        // onPrepare shows the progress view; onRelease and onCancel both hide it and recompute the
        // buttons.
        webView?.belvirixWebViewListener = (object: WebViewListener {
            override fun onRelease() {
                progressContainer?.visibility = View.GONE

                updateNavButtons()
            }

            override fun onCancel() {
                progressContainer?.visibility = View.GONE

                updateNavButtons()
            }

            override fun onPrepare() {
                progressContainer?.visibility = View.VISIBLE
            }
        })

        val backBtn = this.findViewById<View?>(R.id.id_back_btn) as? ImageButton
        backBtn?.setOnClickListener(ClickDispatcher(23, this))

        val forwardBtn = this.findViewById<View?>(R.id.id_forward_btn) as? ImageButton
        forwardBtn?.setOnClickListener(DelayedClickAction(21, this))

        val closeBtn = this.findViewById<View?>(R.id.id_closepannel_btn) as? ImageButton
        closeBtn?.setOnClickListener(ViewClickDispatcher(2, this))

        // Sets the button state before any page has loaded.
        updateNavButtons()
    }

    /**
     * The web view is looked up again by id rather than through the field. The width is in pixels,
     * and requestLayout applies it. Nothing happens if the view is missing.
     */
    fun setWebViewWidth(width: Int) {
        val webView = this.findViewById<View?>(R.id.id_pannel_webview) as? BelvirixWebView

        val layoutParams: ViewGroup.LayoutParams? = webView?.layoutParams
        layoutParams?.width = width
        webView?.requestLayout()
    }

}
