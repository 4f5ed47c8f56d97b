/*
 * Builds a help panel that pairs a video with a list of help entries. onFinishInflate wires the
 * close and open-browser buttons to dispatch objects that receive this layout, attaches a prepared
 * listener to the VideoView and fills the RecyclerView. onWindowFocusChanged starts playback
 * whenever the window gains focus. slideActionController is only stored, for other code to set and
 * read.
 */
package com.belvirix.flexcilnote.ui.videohelp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click2.DelayedClickAction
import app.help.HelpActionListener
import app.help.VideoHelpAdapter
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

    override fun onFinishInflate() {
        super.onFinishInflate()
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
        videoView = findViewById<View?>(R.id.id_help_video) as? VideoView
        videoView?.setOnPreparedListener(VideoPreparedListener())
        helpList = findViewById<View?>(R.id.id_helplist_recyclerview) as? RecyclerView
        // One span makes the grid a single column, and the same manager instance goes to both the
        // adapter and the list.
        val layoutManager = GridLayoutManager(context, 1)
        val adapter = VideoHelpAdapter(context, layoutManager)
        object {}
        helpList?.adapter = adapter
        helpList?.layoutManager = layoutManager
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // start() is called on each gain of focus, such as when a dialog over the window closes;
        // losing focus does nothing here.
        if (hasWindowFocus) {
            videoView?.start()
        }
    }

    // The listener is accepted but not used.
    fun setActionListener(listener: HelpActionListener?) {}
}
