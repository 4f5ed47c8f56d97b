/*
 * Frames a progress bar and a retry panel for network-driven screens, forwarding retry taps to a
 * NetworkRetryListener. The three child views are looked up in onFinishInflate, so showProgress
 * and showError must only be called after inflation, or the lateinit fields throw.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import networkstate.NetworkRetryListener
import com.belvirix.flexcilnote.edu.R

class DMCNetworkStateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private lateinit var retryView: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView

    var networkStateListener: NetworkRetryListener? = null

    fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) {
            View.VISIBLE
        } else {
            // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift
            // neighbouring views.
            View.INVISIBLE
        }
    }

    fun showError(errorMessage: String?, show: Boolean) {
        retryView.visibility = if (show) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        // The text is replaced even when hiding, and a null message shows a placeholder instead of
        // leaving stale text.
        errorTextView.text = errorMessage ?: "errorMessage is empty"
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        progressBar = findViewById(R.id.state_progress_view)
        retryView = findViewById(R.id.state_retry_view)
        errorTextView = findViewById(R.id.tv_retry_message)
        // The listener is read at click time, so it may be assigned or replaced after inflation.
        findViewById<Button>(R.id.btn_retry).setOnClickListener { view ->
            networkStateListener?.let {
                it.onRetry()
            }
        }
    }

    fun setOnNetworkStateListener(listener: NetworkRetryListener) {
        networkStateListener = listener
    }

    companion object {
        const val STATE_DEFAULT: Int = 0
    }

}
