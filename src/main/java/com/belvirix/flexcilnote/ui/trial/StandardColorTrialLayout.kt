/*
 * Hosts a trial colour screen in a FrameLayout: after inflation it finds its list and banner
 * children and sends taps on the go-to-trial button through a ClickDispatcher built with code 25
 * and this layout, while checkListener holds a TrialColorListener that other code sets and reads.
 */
package com.belvirix.flexcilnote.ui.trial

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ClickDispatcher
import billing.TrialColorListener
import com.belvirix.flexcilnote.edu.R

class StandardColorTrialLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :

    FrameLayout(context, attrs) {
    var checkListener: TrialColorListener? = null
        get() = field
        set(listener) {
            field = listener
        }

    /**
     * Child lookups check the view type first, so a missing view or one of another type just gets
     * nothing attached.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val list = findViewById<View?>(R.id.id_recyclerview)
        if (list is RecyclerView) {
        }
        val content = findViewById<View?>(R.id.id_trail_banner)
        if (content is TrialBannerFrameLayout) {
        }
        (findViewById<View?>(R.id.id_btn_goto_trial) as? ImageButton)?.setOnClickListener(
            ClickDispatcher(
                25, this
            )
        )
    }

    companion object {
        private val DEFAULT_STATE: Int = 0
    }
}
