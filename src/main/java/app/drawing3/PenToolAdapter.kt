/*
 * Feeds a grid of pen buttons, one item per pen that PenManager returns. loadItemList snapshots
 * pairs of pen index and copied PenItem. onBindViewHolder reads the live pen from PenManager by
 * that index, composes a tinted button bitmap from DrawingResources masks and overlays, and places
 * each item's selection layout. After its early exits, onPenItemClicked either opens the edit menu
 * for the pen already selected or selects another pen and calls updateSelectionOffsets.
 * selectedViewRef links these steps: it weakly holds the selection layout last shown at y 0, so
 * that layout can be moved back when the selection changes.
 */
package app.drawing3

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.GridLayoutManager

import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.settings.ConfigManager
import writing.pen.PenManager

import drawing.PenItem
import kc.BaseDocTabAdapter

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.toolbar.pentool.DimmedPenButtonFreeVersion
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonView

import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.util.ArrayList

import kotlin.Pair

/**
 * largeLayout picks the floating sizes, item layout and overlay colors; when it is false, binding
 * uses the pen-toolbar bitmaps instead of the floating ones.
 */
class PenToolAdapter(
    private val context: Context,
    private val layoutManager: GridLayoutManager,
    val largeLayout: Boolean
) : BaseDocTabAdapter<Pair<Long, PenItem>, PenToolAdapter.PenToolViewHolder>() {

    /**
     * Taken from the floating or toolbar pen button dimension according to largeLayout; it is read
     * only by calculateContentHeight.
     */
    val itemSize: Float
    /**
     * Twice pencollection_margin_horz, so halving it in calculateContentHeight gives back a single
     * margin.
     */
    val horizontalMargin: Float
    val enableRipple = true
    /**
     * The y given to unselected selection layouts. init replaces -20 with the negative of
     * ViewMetrics.itemSpacing, while the selected layout sits at 0.
     */
    var selectedOffsetY = -20.0f
    /**
     * Held weakly so the adapter does not keep a recycled or detached layout alive. The layout it
     * points to can by now show another position, which is why it is moved back before a new
     * layout is raised.
     */
    var selectedViewRef: WeakReference<View>? = null

    /**
     * In the large layout this is density truncated to whole pixels (2.75 gives 2); otherwise it
     * is 0. It is applied as each item's top padding.
     */
    var topPadding: Int
    /**
     * Applied as rotationX to the width label in onBindViewHolder, so a change shows only on items
     * bound afterwards.
     */
    var tiltAngle = 0.0f

    init {
        itemSize = context.resources.getDimension(
            if (largeLayout) R.dimen.floatingtoolbar_penbtn_size else R.dimen.toolbar_penbtn_size
        )
        horizontalMargin = context.resources.getDimension(R.dimen.pencollection_margin_horz) * 2

        selectedOffsetY = -ViewMetrics.itemSpacing.toFloat()
        topPadding = if (largeLayout) ViewMetrics.density.toInt() else 0

        // Fills itemList during construction, so getItemCount is correct before the first layout
        // pass.
        loadItemList()
    }

    /**
     * Ids follow the copied pen's key hash rather than its position, so a pen keeps its id across
     * reloads as long as its key is unchanged; a position outside the list gives 0.
     */
    override fun getItemId(position: Int): Long {
        val entry = this.itemList.getOrNull(position) ?: return 0L
        return (entry.second as PenItem).key.hashCode().toLong()
    }

    override fun getItemCount(): Int {
        return this.itemList.size
    }

    /**
     * Returns half a row plus one margin plus columnCount rows, with each row adding 1.5 ×
     * density, capped at maxHeight. Example: itemSize 40 and horizontalMargin 16 give a row of 48;
     * with columnCount 2 and density 3, that is 2·48 + 2·1.5·3 = 105, plus 24 + 8, giving 137 or
     * maxHeight if that is smaller.
     */
    fun calculateContentHeight(maxHeight: Int): Int {
        val columnCount = ConfigManager.toolModeSettings.columnCount
        val rowHeight = (horizontalMargin / 2 + itemSize).toInt()
        val spacedLayoutHeight = ((columnCount * rowHeight) + (columnCount * 1.5 * ViewMetrics.density)).toInt()
        val marginHeight = (horizontalMargin / 2).toInt()
        return Math.min((rowHeight / 2) + marginHeight + spacedLayoutHeight, maxHeight)
    }

    override fun onBindViewHolder(holder: PenToolViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // For a position outside itemList, or an index PenManager no longer resolves, the views
        // keep whatever an earlier bind set.
        val entry = this.itemList.getOrNull(position) ?: return
        // The first value of the pair is the PenManager index. The live pen is read rather than
        // the copy in itemList, so changes made since loadItemList are shown.
        val penIndex = entry.first.toInt()
        val penItem = PenManager.getPenAt(penIndex) ?: return

        // Shows at most one decimal place; for example, 2.46 becomes "2.5" and 3.0 becomes "3".
        val widthStr = DecimalFormat("#.#").format(penItem.getPenWidth())

        holder.itemView.setPadding(0, topPadding, 0, 0)

        holder.widthText?.apply {
            text = widthStr
            rotationX = tiltAngle
        }

        // Pen-toolbar items (largeLayout false) use the pen* bitmaps and floating items use the
        // floating* ones; the masking pen uses floating bitmaps in both layouts.
        val isPineActionTool = !largeLayout
        holder.colorButton?.let { button ->
            button.pentoolIndex = penIndex
            button.mode = penItem.getMode()
            button.dashType = penItem.getDashType()
            button.penStrokeWidth = penItem.getPenWidth()
            button.penStrokeColor = penItem.getColor()
            // getIsActive only picks which overlay bitmap is drawn; the button's selected state
            // further down comes from PenManager's mode and selectedIndex.
            val isSelected = penItem.getIsActive()

            val rawRulerBitmap: Bitmap?
            val rawBackgroundBitmap: Bitmap?
            val rawVectorRulerBitmap: Bitmap?
            val rawVectorBackgroundBitmap: Bitmap?
            val rawHighlightRulerBitmap: Bitmap?
            val rawHighlightBackgroundBitmap: Bitmap?
            val rawSquareHighlightRulerBitmap: Bitmap?
            val rawSquareHighlightBackgroundBitmap: Bitmap?
            if (isPineActionTool) {
                rawRulerBitmap = DrawingResources.penBallpenRulerBitmap
                rawBackgroundBitmap = DrawingResources.penBallpenBgBitmap
                rawVectorRulerBitmap = DrawingResources.penVectorpenRulerBitmap
                rawVectorBackgroundBitmap = DrawingResources.penVectorpenBgBitmap
                rawHighlightRulerBitmap = DrawingResources.penDrawingBitmap
                rawHighlightBackgroundBitmap = DrawingResources.penHighlightBgBitmap
                rawSquareHighlightRulerBitmap = DrawingResources.penRulerMaskBitmap
                rawSquareHighlightBackgroundBitmap = DrawingResources.penSquareHighlightBgBitmap
            } else {
                rawRulerBitmap = DrawingResources.floatingBallpenRulerBitmap
                rawBackgroundBitmap = DrawingResources.floatingBallpenBgBitmap
                rawVectorRulerBitmap = DrawingResources.floatingVectorpenRulerBitmap
                rawVectorBackgroundBitmap = DrawingResources.floatingVectorpenBgBitmap
                rawHighlightRulerBitmap = DrawingResources.floatingHighlightRulerBitmap
                rawHighlightBackgroundBitmap = DrawingResources.floatingHighlightBgBitmap
                rawSquareHighlightRulerBitmap = DrawingResources.floatingSquareHighlightRulerBitmap
                rawSquareHighlightBackgroundBitmap = DrawingResources.floatingSquareHighlightBgBitmap
            }
            val rawMaskingRulerBitmap = DrawingResources.floatingSquareMaskingRulerBitmap
            val rawMaskingBackgroundBitmap = DrawingResources.floatingMaskingBgBitmap

            // One Paint serves every draw below, and its xfermode is set only around the mask
            // draw.
            val paint = Paint()
            // drawable is the pen shape mask, selectedBitmap the overlay drawn on top of it
            val drawable: Bitmap?
            val selectedBitmap: Bitmap?
            if (penItem.getMode() == PenType.fountain) {
                selectedBitmap = if (isSelected) rawVectorRulerBitmap else rawVectorBackgroundBitmap
                drawable = DrawingResources.penVectorpenMaskDrawableBitmap
            } else if (penItem.getMode() == PenType.highlighter) {
                selectedBitmap = if (isSelected) rawHighlightRulerBitmap else rawHighlightBackgroundBitmap
                drawable = DrawingResources.penHighlightMaskDrawableBitmap
            } else if (penItem.getMode() == PenType.highlighter_squre) {
                selectedBitmap = if (isSelected) rawSquareHighlightRulerBitmap else rawSquareHighlightBackgroundBitmap
                drawable = DrawingResources.penSquareHighlightMaskDrawableBitmap
            } else if (penItem.getMode() == PenType.masking) {
                selectedBitmap = if (isSelected) rawMaskingRulerBitmap else rawMaskingBackgroundBitmap
                drawable = DrawingResources.penSquareMaskingMaskBitmap
            } else {
                // Other modes use the ball pen mask. A dash or dot style draws its line bitmap
                // over that mask into a new bitmap, leaving the cached mask untouched; a plain
                // style, or a null mask, uses the cached mask as is.
                selectedBitmap = if (isSelected) rawRulerBitmap else rawBackgroundBitmap
                val lineBitmap = if (penItem.getDashType() == LineStyle.DASH.value) {
                    DrawingResources.penDashLineBitmap
                } else if (penItem.getDashType() == LineStyle.DOT.value) {
                    DrawingResources.penDotLineBitmap
                } else {
                    null
                }
                val pineCacheDrawable = DrawingResources.penBallpenMaskDrawableBitmap
                if (pineCacheDrawable != null && lineBitmap != null) {
                    val combinedBitmap = Bitmap.createBitmap(pineCacheDrawable.width, pineCacheDrawable.height, Bitmap.Config.ARGB_8888)
                    drawable = combinedBitmap
                    try {
                        val drawCanvas = Canvas(combinedBitmap)
                        drawCanvas.drawBitmap(pineCacheDrawable, 0.0f, 0.0f, paint)
                        drawCanvas.drawBitmap(lineBitmap, 0.0f, 0.0f, paint)
                    } catch (e: Exception) {
                    }
                } else {
                    drawable = pineCacheDrawable
                }
            }
            val penBitmap: Bitmap?
            if (drawable == null) {
                penBitmap = null
            } else {
                // The tint step fills a bitmap of the mask's size with the pen color after
                // ViewMetrics.blendWithWhite.
                val tmpBitmap = Bitmap.createBitmap(drawable.width, drawable.height, Bitmap.Config.ARGB_8888)

                val canvasMask = androidx.activity.ValueUtils.createCanvas(tmpBitmap, "createBitmap(...)", tmpBitmap)
                val blendedStrokeColor = ViewMetrics.blendWithWhite(penItem.getColor())
                canvasMask.drawColor(blendedStrokeColor)

                val secondBitmap = Bitmap.createBitmap(drawable.width, drawable.height, Bitmap.Config.ARGB_8888)

                val secondCanvas = Canvas(secondBitmap)
                paint.isAntiAlias = true
                secondCanvas.drawBitmap(tmpBitmap, 0.0f, 0.0f, paint)

                // DST_IN keeps the tint only where the mask has alpha, scaled by that alpha, so
                // the color takes the pen's shape. The xfermode is then cleared so the overlay
                // draws normally on top.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                secondCanvas.drawBitmap(drawable, 0.0f, 0.0f, paint)
                paint.xfermode = null

                selectedBitmap?.let { secondCanvas.drawBitmap(it, 0.0f, 0.0f, paint) }
                penBitmap = secondBitmap
            }
            // With no mask bitmap, the button falls back to a flat background in the stroke color.
            if (penBitmap == null) {
                button.setBackgroundColor(button.penStrokeColor)
            } else {
                button.setImageBitmap(penBitmap)
            }

            // A pen counts as selected only in pen mode, so in any other mode no pen button is
            // shown as selected.
            val isPenSelected = PenManager.isPenMode() && penIndex == PenManager.selectedIndex
            button.isSelected = isPenSelected
        }

        holder.selectionLayout?.let { selLayout ->
            val isSelected = PenManager.isPenMode() && penIndex == PenManager.selectedIndex
            // The layout previously held in selectedViewRef is pushed back to the offset before
            // this one rises to 0 and takes its place; every other item gets the offset.
            if (isSelected) {
                val previousSelectedView = selectedViewRef?.get()
                previousSelectedView?.y = selectedOffsetY

                selLayout.y = 0.0f
                selectedViewRef = WeakReference(selLayout)
            } else {
                selLayout.y = selectedOffsetY
            }
        }

        holder.itemView.setOnClickListener(com.amplifyframework.devmenu.ScreenClickListener(holder, 13, this))

        // While all annotations are hidden, every item shows the dimmed overlay in a color chosen
        // by layout, and onPenItemClicked refuses taps.
        val isAnnotationHidden = ConfigManager.isHideAllAnnotations
        holder.dimmedOverlay?.apply {
            if (isAnnotationHidden) {
                if (largeLayout) {
                    this.setBackgroundResource(R.color.colorDimmedFreeVersion)
                } else {
                    this.setBackgroundResource(R.color.colorDimmedToolbarBg)
                }
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        // While u_2.g is true, pens from index 10 onward stay overlaid whatever the annotation
        // state. The return keeps the last line from hiding the overlay again, and
        // onPenItemClicked applies the same index test.
        if (u_2.g && penIndex >= 10) {
            holder.dimmedOverlay?.visibility = View.VISIBLE
            return
        }

        // The overlay is cleared here only when annotations are shown, so the hidden-annotations
        // dimming is kept.
        if (!isAnnotationHidden) holder.dimmedOverlay?.visibility = View.GONE
    }

    /**
     * The item layout follows largeLayout, and the !! throws if the inflate helper returns null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PenToolViewHolder {
        val view = androidx.activity.result.InflateHashHelpers.inflate(
            parent,
            if (largeLayout) R.layout.floating_pentoolbar_griditem_large else R.layout.pentoolbar_griditem,
            parent, false
        )
        return PenToolViewHolder(view!!)
    }

    /**
     * Looks up its four parts once. as? gives null when no view has the id or the view has another
     * type, and binding skips any part that is null.
     */
    inner class PenToolViewHolder(itemView: View) :
        BaseDocTabAdapter.ItemViewHolder(itemView, R.id.id_pentool_itemview, enableRipple) {
        val selectionLayout: FrameLayout?
        val colorButton: PenButtonView?
        val widthText: TextView?
        val dimmedOverlay: DimmedPenButtonFreeVersion?

        init {
            selectionLayout = itemView.findViewById<View>(R.id.id_pentool_sel_layout) as? FrameLayout
            colorButton = itemView.findViewById<View>(R.id.id_pen_color_button) as? PenButtonView
            widthText = itemView.findViewById<View>(R.id.id_pen_width_textview) as? TextView
            dimmedOverlay = itemView.findViewById<View>(R.id.id_dimmed_for_freeversion) as? DimmedPenButtonFreeVersion
        }

        override fun onItemClick(clickedView: View) {
            // The index comes from the pentoolIndex written during binding, not from the adapter
            // position; without a color button the click is ignored.
            val index = colorButton?.pentoolIndex ?: return
            this@PenToolAdapter.onPenItemClicked(index, clickedView)
        }

        override fun onItemLongClick(clickedView: View) = true
    }

    /**
     * Checks run in this order. A context that is not a WritingViewActivity ignores the tap.
     * Hidden annotations show a message. When u_2.g is true and the index is 10 or more, an unlock
     * is requested and given an AdapterRefresher for this adapter. Only after these checks is the
     * pen edit menu or a pen selection reached, and when view is null a tap on the selected pen
     * does nothing.
     */
    fun onPenItemClicked(index: Int, view: View?) {
        val activity = context as? WritingViewActivity ?: return

        if (ConfigManager.isHideAllAnnotations) {
            activity.showAnnotationHiddenMessage(true)
            return
        }

        if (u_2.g && index >= 10) {
            activity.requestPremiumUnlock(AdapterRefresher(this))
            return
        }

        // Tapping the pen that is already selected opens its edit menu
        if ((index == PenManager.selectedIndex) && PenManager.isPenMode()) {
            val rect = Rect()
            if (view != null) {
                view.getGlobalVisibleRect(rect)
                activity.showPenEditMenu(index, rect)
            }
        } else {
            PenManager.selectPen(index, true)
            // The pen pick's reset tells the toolbars of a mode switch, which leaves the pens'
            // places alone: the picked look is moved here.
            updateSelectionOffsets(true)
        }
    }

    fun loadItemList() {
        // Replaces itemList with a fresh list and sends no change notification. Pens that
        // PenManager returns as null are skipped, so a list position can differ from the pen index
        // stored in the pair.
        this.itemList = ArrayList()
        for (index in 0 until PenManager.getPenCount()) {
            val penItem = PenManager.getPenAt(index)
            if (penItem != null) {
                this.itemList.add(Pair(index.toLong(), penItem.copyItem()))
            }
        }
    }

    // Raises the selected pen's layout to 0 and moves the other visible ones to the offset
    fun updateSelectionOffsets(animate: Boolean) {
        // Visits only positions the layout manager reports as visible and compares each adapter
        // position with PenManager.selectedIndex. With animate set, the move runs as a 200 ms
        // translationY animation; otherwise y is set at once. Layouts already at their target are
        // left alone.
        var newSelectedViewRef: FrameLayout? = null
        val layoutManager = this.layoutManager
        val startIndex = layoutManager.findFirstVisibleItemPosition()
        val endIndex = layoutManager.findLastVisibleItemPosition()
        val targetOffsetY = selectedOffsetY

        // Cleared when the old selected layout is met and moved inside the loop. Otherwise, for
        // example when it is not among the visible views, it is set to the offset after the loop
        // unless it is also the new selection. Example: moving from position 2 to 5 with both
        // visible raises 5 to 0, drops 2 to the offset and clears this flag.
        var resetPreviousSelection = true

        if (startIndex <= endIndex) {
            for (i in startIndex..endIndex) {
                val view = layoutManager.findViewByPosition(i) ?: continue

                val isSelected = PenManager.isPenMode() && PenManager.selectedIndex == i
                val selectionLayout = view.findViewById<View>(R.id.id_pentool_sel_layout) as? FrameLayout

                if (isSelected) {
                    newSelectedViewRef = selectionLayout
                    if (selectionLayout != null && selectionLayout.y != 0.0f) {
                        if (!animate) {
                            selectionLayout.y = 0.0f
                        } else {
                            ObjectAnimator.ofFloat(selectionLayout, "translationY", 0.0f).apply {
                                duration = 200L
                                start()
                            }
                        }
                    }
                } else if (selectionLayout != null && selectionLayout.y != targetOffsetY) {
                    if (selectionLayout == selectedViewRef?.get()) {
                        resetPreviousSelection = false
                    }

                    if (!animate) {
                        selectionLayout.y = targetOffsetY
                    } else {
                        ObjectAnimator.ofFloat(selectionLayout, "translationY", targetOffsetY).apply {
                            duration = 200L
                            start()
                        }
                    }
                }
            }
        }

        if (resetPreviousSelection && newSelectedViewRef != selectedViewRef?.get()) {
            selectedViewRef?.get()?.y = targetOffsetY
        }

        // Stored even when no visible item is selected; the reference then holds null, and later
        // binds or updates have no old layout to move back.
        selectedViewRef = WeakReference(newSelectedViewRef)
    }
}
