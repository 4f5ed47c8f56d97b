/*
 * Holds the views of the object selection menu and wires their clicks once the layout is inflated.
 * onFinishInflate looks up each part by id and keeps it in a field for the getters. It then
 * attaches click and touch handlers, most of them handler objects given this layout and a number,
 * while the order buttons call actionListener directly. The boolean and colour properties hold
 * what the current selection allows; here they are only stored and read back, and nothing in this
 * class changes a view from them. The only visibility this class sets itself is the lock icons',
 * through hideLockIcons.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.listener.ObjectTouchListener
import app.popup.ObjectMenuListener
import app.popup.PopupObjectEditClickListener
import app.popup.PopupObjectInsertClickListener
import app.popup.PopupObjectStyleClickListener
import app.popup.PopupObjectToolClickListener
import com.belvirix.flexcilnote.edu.R

/**
 * The menu over selected objects: colour rows for pens and shapes, type filters, edit buttons
 * (text, sticky note, crop, sticker, copy, cut, order, delete) and a drag handle. The container
 * decides which parts show for a selection; the buttons report to [actionListener].
 */
class PopupObjectMenuLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Null until set; the order buttons then do nothing when tapped.
     */
    var actionListener: ObjectMenuListener? = null

    /**
     * Kotlin already generates a JVM setter named setActionListener for the property, so this
     * function needs another JVM name to avoid a clash; Java callers see it as
     * assignActionListener.
     */
    @JvmName("assignActionListener")
    fun setActionListener(listener: ObjectMenuListener?) {
        actionListener = listener
    }

    /**
     * These stay null until onFinishInflate. They also stay null when the inflated layout lacks
     * the id or, for the two colour menus, holds a view of another class.
     */
    private var penColorEditMenu: PopupPenColorEditMenuLayout? = null
    private var shapeColorEditMenu: PopupShapeColorEditMenuLayout? = null
    private var filteringView: View? = null
    private var filterPenView: View? = null
    private var filterHighlighterView: View? = null
    private var filterImageView: View? = null
    private var filterTextView: View? = null
    private var filterMaskingView: View? = null
    private var filterStickyNoteView: View? = null
    private var textEditContainer: View? = null
    private var stickyNoteEditContainer: View? = null
    private var cropContainer: View? = null
    private var cropView: View? = null
    private var stickerContainer: View? = null
    private var copyContainer: View? = null
    private var cutContainer: View? = null
    private var orderTopView: View? = null
    private var orderBottomView: View? = null
    /**
     * May hold nulls for missing icons; hideLockIcons skips those.
     */
    private var lockIcons: List<View?> = emptyList()

    // What the selection allows; the colour rows read these when they are shown.
    var highlighterOnly = false
        private set
    var maskingOnly = false
        private set
    /**
     * Stays 0 until setPenColor is called.
     */
    var penColor = 0
        private set
    var hasFillColor = false
        private set
    var shapeLineEditable = false
        private set
    var shapeFillEditable = false
        private set
    var opacityEditable = false
        private set
    /**
     * Private, unlike the other flags, and read only through getShowLineCurveButton.
     */
    private var showLineCurveButton = false

    override fun onFinishInflate() {
        // Children exist only after inflation, so all lookups and wiring wait until here; before
        // this call every getter returns null.
        super.onFinishInflate()
        penColorEditMenu = findViewById<View>(R.id.id_popup_pencolor_editmenu) as? PopupPenColorEditMenuLayout
        shapeColorEditMenu = findViewById<View>(R.id.id_popup_shapecolor_editmenu) as? PopupShapeColorEditMenuLayout
        filteringView = findViewById(R.id.id_popup_filtering_layout)
        filterPenView = findViewById(R.id.id_popup_filter_pen)
        filterHighlighterView = findViewById(R.id.id_popup_filter_highlighter)
        filterImageView = findViewById(R.id.id_popup_filter_image)
        filterTextView = findViewById(R.id.id_popup_filter_text)
        filterMaskingView = findViewById(R.id.id_popup_filter_masking)
        filterStickyNoteView = findViewById(R.id.id_popup_filter_stickynote)
        textEditContainer = findViewById(R.id.id_popup_textedit_container)
        stickyNoteEditContainer = findViewById(R.id.id_popup_stickynoteedit_container)
        cropContainer = findViewById(R.id.id_popup_crop_container)
        cropView = findViewById(R.id.id_popup_crop)
        stickerContainer = findViewById(R.id.id_popup_sticker_container)
        copyContainer = findViewById(R.id.id_popup_copy_container)
        cutContainer = findViewById(R.id.id_popup_cut_container)
        orderTopView = findViewById(R.id.id_popup_order_top)
        orderBottomView = findViewById(R.id.id_popup_order_bottom)
        lockIcons = listOf(findViewById(R.id.id_popup_textedit_lock), findViewById(R.id.id_popup_crop_lock))

        // Filters toggle the objects of one type in or out of the selection.
        filterPenView?.setOnClickListener(PopupObjectInsertClickListener(this, 0))
        // The same handler classes serve several buttons, and each instance gets this layout and a
        // number, so buttons differ only in class and number.
        filterTextView?.setOnClickListener(PopupObjectInsertClickListener(this, 1))
        filterImageView?.setOnClickListener(PopupObjectEditClickListener(this, 1))
        filterMaskingView?.setOnClickListener(PopupObjectStyleClickListener(this, 0))
        filterHighlighterView?.setOnClickListener(PopupObjectToolClickListener(this, 0))
        filterStickyNoteView?.setOnClickListener(PopupObjectToolClickListener(this, 1))

        findViewById<View>(R.id.id_popup_textedit)?.setOnClickListener(PopupObjectInsertClickListener(this, 2))
        findViewById<View>(R.id.id_popup_stickynoteedit)?.setOnClickListener(PopupObjectStyleClickListener(this, 1))
        findViewById<View>(R.id.id_popup_crop_btn)?.setOnClickListener(PopupObjectStyleClickListener(this, 2))
        // The selection made into a sticker of a chosen pack.
        findViewById<View>(R.id.id_popup_sticker)?.setOnClickListener {
            (context as? com.belvirix.flexcilnote.activities.WritingViewActivity)?.writingFragment?.StickerListener()?.onAddSticker(it)
        }
        // Copy, cut, order and delete reuse the handler classes of the filters, told apart by
        // number alone.
        findViewById<View>(R.id.id_popup_copy)?.setOnClickListener(PopupObjectEditClickListener(this, 0))
        findViewById<View>(R.id.id_popup_cut)?.setOnClickListener(PopupObjectEditClickListener(this, 2))
        findViewById<View>(R.id.id_popup_order)?.setOnClickListener(PopupObjectEditClickListener(this, 3))
        findViewById<View>(R.id.id_popup_delete)?.setOnClickListener(PopupObjectToolClickListener(this, 3))
        // The two order buttons skip the handler objects and call the listener directly.
        orderTopView?.setOnClickListener { actionListener?.onBringToFront() }
        orderBottomView?.setOnClickListener { actionListener?.onSendToBack() }
        // Dragging the handle moves the selection.
        findViewById<View>(R.id.id_popup_drag_handle)?.setOnTouchListener(ObjectTouchListener(3, this))
    }

    /**
     * These setters only store the value; no view is updated here, so whatever reads the property
     * sees it on its next read.
     */
    fun setHighlighterOnly(value: Boolean) { highlighterOnly = value }
    fun setMaskingOnly(value: Boolean) { maskingOnly = value }
    fun setPenColor(value: Int) { penColor = value }
    fun setHasFillColor(value: Boolean) { hasFillColor = value }
    fun setShapeLineEditable(value: Boolean) { shapeLineEditable = value }
    fun setShapeFillEditable(value: Boolean) { shapeFillEditable = value }
    fun setOpacityEditable(value: Boolean) { opacityEditable = value }
    fun setShowLineCurveButton(value: Boolean) { showLineCurveButton = value }
    fun getShowLineCurveButton(): Boolean = showLineCurveButton

    /**
     * Each getter returns the field found in onFinishInflate, null before it or when the layout
     * lacks the view.
     */
    fun getPenColorEditMenu(): PopupPenColorEditMenuLayout? = penColorEditMenu
    fun getShapeColorEditMenu(): PopupShapeColorEditMenuLayout? = shapeColorEditMenu
    fun getFilteringView(): View? = filteringView
    fun getFilterPenView(): View? = filterPenView
    fun getFilterHighlighterView(): View? = filterHighlighterView
    fun getFilterImageView(): View? = filterImageView
    fun getFilterTextView(): View? = filterTextView
    fun getFilterMaskingView(): View? = filterMaskingView
    fun getFilterStickyNoteView(): View? = filterStickyNoteView
    fun getTextEditContainer(): View? = textEditContainer
    fun getStickyNoteEditContainer(): View? = stickyNoteEditContainer
    fun getCropContainer(): View? = cropContainer
    fun getCropView(): View? = cropView
    fun getStickerContainer(): View? = stickerContainer
    fun getCopyContainer(): View? = copyContainer
    fun getCutContainer(): View? = cutContainer
    fun getOrderTopView(): View? = orderTopView
    fun getOrderBottomView(): View? = orderBottomView

    /** The laid-out width, 0 before the first layout. */
    fun getLayoutWidth(): Int = width

    /**
     * GONE rather than INVISIBLE, so the icons also stop taking space in their rows.
     */
    fun hideLockIcons() {
        lockIcons.forEach { it?.visibility = View.GONE }
    }
}
