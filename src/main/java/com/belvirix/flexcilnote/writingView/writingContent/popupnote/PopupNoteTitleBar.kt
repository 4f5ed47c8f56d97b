/*
 * Title bar of a popup note pane, inflated from layout XML as a strip of image buttons and a
 * title. onFinishInflate looks up each child by id and gives it a click listener built from this
 * bar and an index. The host supplies a PopupNoteTitleBarListener through setButtonActionListener.
 * After that, setBtnVisible shows or hides the controls, setSplitBtn swaps the split button's
 * icon, and setTitleText sets the title. findButtonAt hit-tests a point in writing-view
 * coordinates so touch handling can tell which control lies under it.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.control.ViewMetrics
import app.popup.PopupShapeColorTitleClickListener
import app.popup.container.TitleBarAnchorClickListener
import app.popup.container.TitleBarMenuClickListener
import app.popup.container.TitleBarNavClickListener
import com.belvirix.flexcilnote.edu.R
import billing.SharedListHolder

class PopupNoteTitleBar(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    companion object {
        const val DEFAULT_FLAG = 0
    }

    var fullscreenButton: ImageButton? = null
    var splitContainer: RelativeLayout? = null
    var splitButton: ImageButton? = null
    var splitLockIcon: ImageView? = null
    var navButton: ImageButton? = null
    var undoButton: ImageButton? = null
    var redoButton: ImageButton? = null
    var closeButton: ImageButton? = null

    /**
     * Both flags are read only by setBtnVisible(true), where false leaves the matching undo or
     * redo button INVISIBLE rather than GONE, so it keeps its slot and its neighbours do not
     * shift.
     */
    var undoVisible: Boolean = false
    var redoVisible: Boolean = false

    @JvmField
    var buttonActionListener: PopupNoteTitleBarListener? = null

    var isDragging: Boolean = false
    var lastTouchPoint: PointF? = null

    /** Set while a touch that went down over one of the bar's buttons is in progress. */
    var flag = false
    var titleTextView: TextView? = null
    var titleTextContainer: View? = null

    /**
     * Callbacks the host implements for the bar's controls; buttonActionListener stays null until
     * setButtonActionListener is called.
     */
    interface PopupNoteTitleBarListener {
        fun onFullscreenClicked()
        fun onSplitClicked()
        fun onUndoClicked()
        fun onRedoClicked()
        fun onCloseClicked()
        fun onBackPressed()
        fun onBoundsChanged(rect: Rect)
    }

    /**
     * Runs once the XML children exist; any id missing from the layout leaves its field null,
     * which is why every field is nullable and used with a safe call. Two buttons can share a
     * listener class, and the index tells them apart: fullscreen gets TitleBarNavClickListener
     * with 0 and redo gets it with 1.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        this.fullscreenButton = findViewById(R.id.id_popup_note_fullscreenbtn)
        fullscreenButton?.setOnClickListener(
            TitleBarNavClickListener(
                this,
                0
            )
        )

        splitContainer = findViewById(R.id.id_popup_note_title_split_container)
        this.splitButton = findViewById(R.id.id_popup_note_splitbtn)
        splitLockIcon = findViewById(R.id.id_popup_note_splitbtn_lock)
        // The lock icon starts hidden, and setBtnVisible keeps it GONE in both branches.
        splitLockIcon?.let {
            SharedListHolder.items
            it.visibility = View.GONE
        }
        splitContainer?.setOnClickListener(
            TitleBarMenuClickListener(
                this,
                0
            )
        )

        // The split control appears only outside the compact layout; in compact mode the whole
        // container is GONE.
        splitContainer?.visibility = if (!ViewMetrics.isCompactLayout()) View.VISIBLE else View.GONE

        navButton = findViewById(R.id.id_popup_note_navbtn)
        // Shows the page list on the note's page (onSplitClicked); the undo button undoes, as
        // updateTitleBarButtons and setBtnVisible treat it.
        navButton?.setOnClickListener(
            PopupShapeColorTitleClickListener(
                this,
                1
            )
        )

        this.undoButton =
            findViewById(R.id.id_popup_note_undobtn)
        undoButton?.setOnClickListener(
            TitleBarAnchorClickListener(
                this,
                0
            )
        )
        this.redoButton =
            findViewById(R.id.id_popup_note_redobtn)
        redoButton?.setOnClickListener(
            TitleBarNavClickListener(
                this,
                1
            )
        )

        this.closeButton =
            findViewById(R.id.id_popupnote_closebtn)
        closeButton?.setOnClickListener(
            TitleBarMenuClickListener(
                this,
                1
            )
        )

        titleTextView = findViewById(R.id.id_popup_note_titletextview)
        (findViewById<View>(R.id.id_popup_note_titletextview_btn) as? ImageButton)?.setOnClickListener(
            TitleBarAnchorClickListener(
                this,
                1
            )
        )
        findViewById<View>(R.id.id_popup_note_titletext_container) as? View

    }

    /**
     * True restores the buttons, with undo and redo following undoVisible and redoVisible; false
     * sets every control GONE so none takes up space.
     */
    fun setBtnVisible(visible: Boolean) {
        if (visible) {
            splitButton?.visibility = View.VISIBLE
            undoButton?.visibility =
                if (undoVisible) View.VISIBLE else View.INVISIBLE
            redoButton?.visibility =
                if (redoVisible) View.VISIBLE else View.INVISIBLE
            fullscreenButton?.visibility = View.VISIBLE
            navButton?.visibility = View.VISIBLE
            closeButton?.visibility = View.VISIBLE
            splitLockIcon?.let {
                SharedListHolder.items
                it.visibility = View.GONE
            }
        } else {
            splitButton?.visibility = View.GONE
            undoButton?.visibility = View.GONE
            redoButton?.visibility = View.GONE
            fullscreenButton?.visibility = View.GONE
            navButton?.visibility = View.GONE
            closeButton?.visibility = View.GONE
            splitLockIcon?.visibility = View.GONE
        }
    }

    fun setButtonActionListener(listener: PopupNoteTitleBarListener) {
        this.buttonActionListener = listener
    }

    /**
     * True shows the icon and description for going from split back to popup; false shows those
     * for splitting the popup.
     */
    fun setSplitBtn(isUnsplit: Boolean) {
        if (isUnsplit) {
            splitButton?.setImageResource(R.drawable.ic_popup_toolbar_split_to_popup)
            splitButton?.setContentDescription(
                getContext().getResources().getString(R.string.btn_page_unsplit_desc)
            )
        } else {
            splitButton?.setImageResource(R.drawable.ic_popup_toolbar_popup_to_split)
            splitButton?.setContentDescription(
                getContext().getResources().getString(R.string.btn_page_split_desc)
            )
        }
    }

    fun setTitleText(title: String) {
        titleTextView?.setText(title)
    }

    /**
     * Walks the direct children in index order and returns the first that contains the point, or
     * null when none does. Coordinates are truncated before the test, so (10.9, 5.2) is checked as
     * (10, 5), and the point must be in the same writing-view space that getRectInWritingView
     * reports.
     */
    fun findButtonAt(point: PointF): View? {
        var i = 0
        while (true) {
            if (i < getChildCount()) {
                val child: View = getChildAt(i) ?: throw IndexOutOfBoundsException()
                if (child is ImageButton) {
                    if (ViewMetrics.getRectInWritingView(child)
                            .contains(point.x.toInt(), point.y.toInt())
                    ) {
                        return child
                    }
                } else if (child.getId() == R.id.id_popup_note_titletext_container && child is LinearLayout) {
                    for (j in 0 until child.childCount) {
                        val innerChild: View = child.getChildAt(j) ?: throw IndexOutOfBoundsException()
                        if (innerChild is ImageButton) {
                            if (ViewMetrics.getRectInWritingView(innerChild)
                                    .contains(point.x.toInt(), point.y.toInt())
                            ) {
                                return innerChild
                            }
                        }
                    }
                } else if (child.getId() == R.id.id_popup_note_title_split_container
                    && ViewMetrics.getRectInWritingView(child)
                        .contains(point.x.toInt(), point.y.toInt())
                ) {
                    return child
                }
                i++
            } else {
                return null
            }
        }
    }
}
