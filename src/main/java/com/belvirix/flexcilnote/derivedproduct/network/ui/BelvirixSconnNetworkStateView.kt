/*
 * A FrameLayout that, once its children are inflated, finds its retry container and retry message
 * text and sends retry button clicks to a ClickDispatcher built with code 5 and this view. Callers
 * can also store a NetworkRetryListener on it.
 */
package com.belvirix.flexcilnote.derivedproduct.network.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.click.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import networkstate.NetworkRetryListener

class BelvirixSconnNetworkStateView : FrameLayout{

    /**
     * Both lateinit views are only assigned in onFinishInflate, so reading them before inflation
     * completes throws UninitializedPropertyAccessException.
     */
    lateinit var retryContainer: ViewGroup
    lateinit var retryMessageView: TextView
    @JvmField
    var networkStateListener: NetworkRetryListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        val progress: ProgressBar = findViewById(R.id.state_progress_view)

        retryContainer = findViewById(R.id.state_retry_view)
        retryMessageView = findViewById(R.id.tv_retry_message)
        val retryBtn = findViewById<Button>(R.id.btn_retry)
        // Every click on the retry button goes through this dispatcher.
        retryBtn.setOnClickListener(ClickDispatcher(5, this))
    }

    fun setOnNetworkStateListener(listener: NetworkRetryListener) {
        networkStateListener = listener
    }

    companion object{
        const val DEFAULT_STATE = 0
    }
}
