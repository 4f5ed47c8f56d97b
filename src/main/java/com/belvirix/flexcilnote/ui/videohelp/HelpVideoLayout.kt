package com.belvirix.flexcilnote.ui.videohelp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click2.DelayedClickAction
import app.help.HelpActionListener
import app.help.SupportLinks
import app.help.VideoHelpAdapter
import app.help.VideoHelpSection
import app.help.VideoPreparedListener
import app.template.ViewClickDispatcher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController

class HelpVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var videoView: VideoView? = null
    var helpList: RecyclerView? = null
    var slideActionController: SlideUpContentController? = null
        get() = field
        set(controller) {
            field = controller
        }

    /**
     * Every lookup uses as?. A missing child or one of another type is skipped rather than
     * throwing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val contents = findViewById<View?>(R.id.id_helpcontents_layout)
        if (contents is ViewGroup) {
        }
        (findViewById<View?>(R.id.id_close_btn) as? Button)?.setOnClickListener(
            DelayedClickAction(
                20,
                this
            )
        )
        (findViewById<View?>(R.id.id_help_openbrowser_btn) as? Button)?.setOnClickListener(
            ViewClickDispatcher(
                1, this
            )
        )
        val thumb =
            findViewById<View?>(R.id.id_video_thumb)
        if (thumb is ImageView) {
        }
        // videoView stays null if the id is missing or is not a VideoView. Later calls use ?. and
        // then do nothing.
        videoView = findViewById<View?>(R.id.id_help_video) as? VideoView
        videoView?.setOnPreparedListener(VideoPreparedListener())
        val listView =
            findViewById<View?>(R.id.id_helplist_recyclerview)
        helpList = listView as? RecyclerView
        // A span count of 1 lays the items out as one vertical column. The same manager instance
        // goes to both the adapter and the RecyclerView.
        val layoutManager = GridLayoutManager(context, 1)
        val adapter = VideoHelpAdapter(context, layoutManager)
        object {}
        helpList?.adapter = adapter
        helpList?.layoutManager = layoutManager
        val sections = SupportLinks.VideoHelpSections
        val lastIndex = sections.lastIndex
        if (lastIndex >= DEFAULT_STATE) {
            val index = DEFAULT_STATE
            val checked = sections.getOrNull(index) as VideoHelpSection?
        }
    }

    /**
     * Playback restarts each time the window regains focus, for example after a dialog closes.
     * Losing focus does not pause it.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            videoView?.start()
        }
    }

    // The listener is accepted but not used.
    fun setActionListener(listener: HelpActionListener?) {}

    companion object {
        private val DEFAULT_STATE: Int = 0
    }
}
