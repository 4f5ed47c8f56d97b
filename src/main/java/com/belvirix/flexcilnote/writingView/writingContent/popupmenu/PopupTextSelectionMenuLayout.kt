/*
 * Builds the text selection popup when inflation finishes. It reads button size and padding from
 * dimension resources, then creates highlighter and ball pen preview buttons styled from
 * PenManager's current styles and inserts them ahead of the inflated children. Next it attaches
 * listeners to the inflated action buttons. Each listener receives this layout plus an index, so
 * one listener class serves two buttons. Finally it hides the translate row when the device check
 * passes but a given package is not installed, and it hides the three lock overlays.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.compat.PackageFlags
import app.drawing.model.AnnotationType
import app.popup.PenToolPreviewView
import app.popup.PopupActionListener
import app.popup.PopupMultiClickListener
import app.popup.SelectionColorClickListener
import app.popup.SelectionStrokeClickListener
import app.popup.SelectionUndoRedoClickListener
import com.belvirix.flexcilnote.edu.R
import geometry.ViewUtils
import device.SharedListHolder
import writing.pen.PenManager

class PopupTextSelectionMenuLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    var ballPenBtn: PenToolPreviewView? = null
    var highlightBtn: PenToolPreviewView? = null

    var actionListener: PopupActionListener? = null

    /** The host refreshes the two pen previews under these names. */
    val penPreview: PenToolPreviewView? get() = ballPenBtn
    val highlighterPreview: PenToolPreviewView? get() = highlightBtn

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }

    override fun onFinishInflate() {
        // Each size is read from a dimension resource, and the dp value is used only if that chain
        // yields null. For example, btnHeight falls back to 32 dp converted by ViewUtils.
        val btnWidth = context?.resources?.getDimension(R.dimen.popup_textmenu_button_width)?.toInt()
            ?: ViewUtils.dpToPx(context, 42).toInt()
        val btnHeight = context?.resources?.getDimension(R.dimen.popup_textmenu_button_height)?.toInt()
            ?: ViewUtils.dpToPx(context, 32).toInt()
        val padding_vert = context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_vert)?.toInt()
            ?: ViewUtils.dpToPx(context, 4).toInt()
        val padding_horz = context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_horz)?.toInt()
            ?: ViewUtils.dpToPx(context, 8).toInt()

        // Both preview buttons share this one params object, so a later change to it would resize
        // both.
        val param = ViewGroup.MarginLayoutParams(btnWidth, btnHeight)
        param.setMargins(0, 0, 0, 0)

        // 0. creating buttons
        highlightBtn = PenToolPreviewView(context)
        val highlighter = PenManager.getHighlighterStyle()
        highlightBtn?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPenAppearance(highlighter.penIndex, AnnotationType.annotationHighlighter, highlighter.dashType, highlighter.strokeWidth, highlighter.color)
            layoutParams = param
            setPadding(padding_horz, padding_vert, padding_horz, padding_vert)
            setOnClickListener(SelectionColorClickListener(this@PopupTextSelectionMenuLayout, DEFAULT_INDEX))
            // The highlighter is inserted at index 0, and the ball pen button is inserted at 0
            // after it. The final order is ball pen, then highlighter, then the inflated buttons.
            this@PopupTextSelectionMenuLayout.addView(this, 0)
        }

        ballPenBtn = PenToolPreviewView(context)
        val penStyle = PenManager.getPenStyle()
        ballPenBtn?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPenAppearance(penStyle.penIndex, AnnotationType.annotationBallPen, penStyle.dashType, penStyle.strokeWidth, penStyle.color)
            layoutParams = param
            setPadding(padding_horz, padding_vert, padding_horz, padding_vert)
            setOnClickListener(SelectionStrokeClickListener(this@PopupTextSelectionMenuLayout, DEFAULT_INDEX))
            this@PopupTextSelectionMenuLayout.addView(this, 0)
        }

        // text copy
        findViewById<ImageButton>(R.id.id_popupmenu_textcopy)?.apply {
            // Copy and translate both use SelectionUndoRedoClickListener, told apart by index 0
            // and 1. In the same way the color listener serves the highlighter and outline
            // buttons, and the stroke listener serves the pen and search buttons.
            setOnClickListener(SelectionUndoRedoClickListener(this@PopupTextSelectionMenuLayout, DEFAULT_INDEX))
        }

        findViewById<ImageButton>(R.id.id_popupmenu_finddictionary)?.apply {

        }

        findViewById<ImageButton>(R.id.id_popupmenu_addbookmark)?.apply {
            setOnClickListener(PopupMultiClickListener(0, this@PopupTextSelectionMenuLayout))
        }
        findViewById<ImageButton>(R.id.id_popupmenu_addoutline)?.apply {
            setOnClickListener(SelectionColorClickListener(this@PopupTextSelectionMenuLayout, 1))
        }

        findViewById<ImageButton>(R.id.id_popupmenu_searchtext)?.apply {
            setOnClickListener(SelectionStrokeClickListener(this@PopupTextSelectionMenuLayout, 1))
        }

        val rlTextTranslate = findViewById<RelativeLayout?>(R.id.rl_popupmenu_translatetext)
        findViewById<ImageButton>(R.id.id_popupmenu_translatetext)?.apply {
            setOnClickListener(SelectionUndoRedoClickListener(this@PopupTextSelectionMenuLayout, 1))
        }

        // hide translation when the HiTouch package is not installed
        if (SharedListHolder.isHuaweiDevice()) {
            val myPackageName = "com.huawei.hitouch"
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching true means the package is present. From API 33 on, the flags come from
            // PackageFlags.
            val isPackageInstalled = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getPackageManager().getPackageInfo(myPackageName, PackageFlags.getPackageFlags())
                } else {
                    context.getPackageManager().getPackageInfo(myPackageName, 0)
                }
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

            // The translate row is removed only on devices the check matches and only when the
            // package is missing; elsewhere it stays visible.
            if (isPackageInstalled.not()) {
                rlTextTranslate?.setVisibility(View.GONE)
            }
        }

        val lockBookmark = findViewById<View?>(R.id.id_popupmenu_addbookmark_lock)
        val lockOutline = findViewById<View?>(R.id.id_popupmenu_addoutline_lock)
        val lockSearch = findViewById<View?>(R.id.id_popupmenu_searchtext_lock)
        // The lock overlays are always hidden here, so the bookmark, outline and search buttons
        // are shown without them.
        lockBookmark?.setVisibility(View.GONE)
        lockOutline?.setVisibility(View.GONE)
        lockSearch?.setVisibility(View.GONE)


        // The superclass call runs last, after the preview buttons and listeners are in place.
        super.onFinishInflate()
    }
}
