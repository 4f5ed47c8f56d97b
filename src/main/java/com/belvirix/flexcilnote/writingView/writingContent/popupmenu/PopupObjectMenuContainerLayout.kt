/*
 * Configures and shows the floating edit menu for the current object selection on the writing
 * view. showForSelection reads the selection kind and the object types it holds, sets each child
 * section of the inner PopupObjectMenuLayout visible or gone, then posts a PopupObjectPositionTask
 * 100 ms later. hideWithFade hides the container, either by a 150 ms alpha fade or at once. The
 * inner menu is looked up in onFinishInflate, and the action listener is forwarded to it whether
 * setActionListener runs before or after inflation.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.activity.ActivityUtils
import app.annotation.selection.MultipleObjectSelectionInfo
import app.colorpicker.RecentColorStore
import app.control.ViewMetrics
import app.drawing.model.AnnotationType
import app.drawing.model.ShapeType
import app.popup.ObjectMenuListener
import app.popup.PopupObjectPositionTask
import app.shape.ShapeObject
import app.sticker.StickerProviderHolder
import app.ui.actions.SwitchingRunnable
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager

class PopupObjectMenuContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        /**
         * Passed to RecentColorStore.getRecentColor as the pen colour fallback when the selection
         * reports no base path colour.
         */
        const val DEFAULT_VALUE = 0
    }

    /**
     * Null until onFinishInflate finds the child view, and stays null if that child is not a
     * PopupObjectMenuLayout; showForSelection then skips all menu setup but still posts the
     * position task.
     */
    internal var objectMenuLayout: PopupObjectMenuLayout? = null
    /**
     * Kept here so a listener set before inflation can still be handed to objectMenuLayout in
     * onFinishInflate.
     */
    private var actionListener: ObjectMenuListener? = null

    init {
        val resources = context.resources
        resources.getDimension(R.dimen.popup_textmenu_height)
    }

    /**
     * The animated path fades alpha to 0 over 150 ms with an accelerating curve and leaves any
     * further change to the SwitchingRunnable end action; the other path sets GONE directly
     * without touching alpha.
     */
    fun hideWithFade(animated: Boolean) {
        if (animated) {
            animate().alpha(0f).setDuration(150).withEndAction(
                SwitchingRunnable(4, this)).setInterpolator(AccelerateInterpolator()).start()
        } else {
            visibility = View.GONE
        }
    }

    fun showForSelection(selRect: RectF, selectionType: Int, state: ShapeObject.SelectionType, objectInfo: MultipleObjectSelectionInfo?, show: Boolean) {
        // INVISIBLE keeps the container in layout but not drawn while its sections are
        // reconfigured below, so nothing half-set is shown.
        visibility = View.INVISIBLE

        objectMenuLayout?.let { menuLayout ->
            // sticker editor
            var supportSticker = StickerProviderHolder().getStickerAdapter() is StickerPackManager

            // Any non-null base fill colour counts here; it later enables the fill colour item and
            // the shape preset popup.
            val isHexColor = (objectInfo?.baseFillColor != null)
            var crop = false
            var textEdit = false
            var stickyNote = false
            var isPen = true
            var containsAnnot = false
            var content = false

            val containObjectTypes = objectInfo?.containObjectTypes
            val containBallPen = containObjectTypes?.contains(AnnotationType.drawingBallPen) ?: false
            val containHighlighter =
                containObjectTypes?.contains(AnnotationType.drawingHighlighter) ?: false
            val containAreaEraser =
                containObjectTypes?.contains(AnnotationType.masking) ?: false
            val containImage =
                containObjectTypes?.contains(AnnotationType.imageFile) ?: false
            val containTextbox = containObjectTypes?.contains(AnnotationType.textbox)
                ?: false
            val containStickyNote =
                containObjectTypes?.contains(AnnotationType.stickyNote) ?: false
            var containShape = containObjectTypes?.contains(AnnotationType.shape) ?: false

            // True only when the type set exists and holds exactly one type, e.g. {highlighter}
            // gives true, {highlighter, ballPen} or a null set gives false.
            val containOnlySingleAnnotationGroup = containObjectTypes?.let { containObjectTypes.size == 1 } ?: false

            when (state) {
                ShapeObject.SelectionType.MULTIPLE_OBJECT -> {
                    // Ball pen, highlighter and masking are the pen-like types; any one of them
                    // keeps the pen colour menu on.
                    isPen = containBallPen || containHighlighter || containAreaEraser
                    containsAnnot = isPen
                    menuLayout.setHighlighterOnly(containOnlySingleAnnotationGroup && containHighlighter)
                    menuLayout.setMaskingOnly(containOnlySingleAnnotationGroup && containAreaEraser)

                    menuLayout.setPenColor(objectInfo?.basePathColor ?: RecentColorStore.getRecentColor(DEFAULT_VALUE))

                    // Shape editing in this branch needs shapes to be the only type: {shape} keeps
                    // it, {shape, ballPen} turns it off.
                    containShape = containOnlySingleAnnotationGroup && containShape

                    if (containOnlySingleAnnotationGroup && containStickyNote) {
                        // a single sticky note offers no sticker action
                        supportSticker = false
                    }

                    menuLayout.setHasFillColor(isHexColor)
                    menuLayout.setShapeLineEditable(containShape)
                    menuLayout.setShapeFillEditable(containShape)
                    menuLayout.setOpacityEditable(containShape)
                    var shapeC = false
                    // The line/curve toggle is offered only for one active shape whose shapeType
                    // is polyline, polylinecurve or curve.
                    if (containShape && objectInfo?.activeObjectCount == 1) {
                        val shapeType = objectInfo?.shapeType
                        shapeC = (shapeType == ShapeType.polyline.value ||
                                shapeType == ShapeType.polylinecurve.value ||
                                shapeType == ShapeType.curve.value)
                    }
                    menuLayout.setShowLineCurveButton(shapeC)

                    // In both cases compact layouts hide the pen colour buttons and shape recent
                    // colours, and larger layouts show them.
                    if (containObjectTypes?.contains(AnnotationType.stickyNote) == true) {
                        if (ViewMetrics.isCompactLayout()) {
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(false)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(false)
                        } else {
                            // for Tablet
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(true)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(true)
                        }
                    } else {
                        if (ViewMetrics.isCompactLayout()) {
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(false)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(false)
                        } else {
                            // for Tablet
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(true)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(true)
                        }
                    }
                }
                ShapeObject.SelectionType.MULTIPLE_OBJECT_MIXEDTYPE -> {
                    // object-specific edit items only apply to a single active object
                    if (objectInfo != null && objectInfo.activeObjectCount == 1) {
                        crop = ActivityUtils.containsValue(AnnotationType.imageFile, objectInfo.filteringObjectTypes) && containImage
                    }
                    if (objectInfo != null && objectInfo.activeObjectCount == 1) {
                        textEdit = ActivityUtils.containsValue(AnnotationType.textbox, objectInfo.filteringObjectTypes) && containTextbox
                    }
                    if (objectInfo != null && objectInfo.activeObjectCount == 1) {
                        stickyNote = ActivityUtils.containsValue(AnnotationType.stickyNote, objectInfo.filteringObjectTypes) && containStickyNote
                    }

                    if (stickyNote) {
                        supportSticker = false
                    }

                    // Unlike the MULTIPLE_OBJECT branch, this only marks pen-like content; isPen
                    // is then turned off by the check further down.
                    containsAnnot = containBallPen || containHighlighter || containAreaEraser

                    val isLine: Boolean
                    val isCurve: Boolean
                    val isMasking: Boolean
                    // With filtering on, the flags follow the filtered types: a filter of just
                    // [highlighter] gives isCurve true and isLine false, so highlighter-only mode
                    // is set. Without filtering they follow the whole selection, though isMasking
                    // still reads filteringObjectTypes.
                    if (objectInfo != null && objectInfo.useFiltering) {
                        val filteringObjectTypes = objectInfo.filteringObjectTypes
                        isLine = ActivityUtils.containsValue(AnnotationType.imageFile, filteringObjectTypes) ||
                                ActivityUtils.containsValue(AnnotationType.textbox, filteringObjectTypes) ||
                                ActivityUtils.containsValue(AnnotationType.stickyNote, filteringObjectTypes)
                        isCurve = filteringObjectTypes.size == 1 &&
                                ActivityUtils.containsValue(AnnotationType.drawingHighlighter, filteringObjectTypes)
                        isMasking = filteringObjectTypes.size == 1 &&
                                ActivityUtils.containsValue(AnnotationType.masking, filteringObjectTypes)
                    } else {
                        isLine = containImage || containTextbox || containStickyNote
                        isCurve = containOnlySingleAnnotationGroup && containHighlighter
                        isMasking = objectInfo != null && objectInfo.filteringObjectTypes.size == 1 &&
                                ActivityUtils.containsValue(AnnotationType.masking, objectInfo.filteringObjectTypes)
                    }
                    // The pen colour menu survives only for pen-like content with no image,
                    // textbox, sticky note or shape, e.g. ballPen plus an image gives isLine true
                    // and isPen false.
                    if (!containsAnnot || isLine || containShape) {
                        isPen = false
                    }
                    menuLayout.setShowLineCurveButton(false)

                    // Fill colour needs a fill colour value and shapes, and is withheld as soon as
                    // any pen-like object is mixed in.
                    menuLayout.setHasFillColor(
                            isHexColor && (containShape) && (!containsAnnot)
                        )
                    menuLayout.setShapeLineEditable(containShape && (!containsAnnot))
                    menuLayout.setShapeFillEditable(containShape && (!containsAnnot))

                    // Shapes without pen-like objects always allow opacity. Otherwise it needs a
                    // highlighter with no masking or ball pen and isFountain exactly false; a null
                    // isFountain compares unequal to false and so disables it.
                    menuLayout.setOpacityEditable(
                        if ((!containShape) || containsAnnot) {
                            (containsAnnot) && (containHighlighter && !containAreaEraser && !containBallPen && objectInfo?.isFountain == false)
                        } else {
                            true
                        }
                    )

                    menuLayout.setHighlighterOnly(isCurve && (!isLine))
                    menuLayout.setMaskingOnly(isMasking && (!isLine))
                    menuLayout.setPenColor(objectInfo?.basePathColor ?: RecentColorStore.getRecentColor(DEFAULT_VALUE))

                    // All filter buttons start hidden; with filtering off none of them is turned
                    // on, so every filter view ends up GONE.
                    var showPenFilter = false
                    var showHighlighterFilter = false
                    var showImageFilter = false
                    var showTextFilter = false
                    var showMaskingFilter = false
                    var showStickyFilter = false
                    var showShapeFilter = false

                    // filter buttons are shown for every object type in the selection
                    if (objectInfo != null && objectInfo.useFiltering) {

                        // Each type in the selection turns on its own filter button; types outside
                        // these cases are ignored.
                        for (item in containObjectTypes.orEmpty()) {
                            when(item) {
                                AnnotationType.drawingBallPen -> {
                                    showPenFilter = true
                                }
                                AnnotationType.drawingHighlighter -> {
                                    showHighlighterFilter = true
                                }
                                AnnotationType.imageFile -> {
                                    showImageFilter = true
                                }
                                AnnotationType.textbox -> {
                                    showTextFilter = true
                                }
                                AnnotationType.masking -> {
                                    showMaskingFilter = true
                                }
                                AnnotationType.stickyNote -> {
                                    showStickyFilter = true
                                }
                                AnnotationType.shape -> {
                                    showShapeFilter = true
                                }
                                else -> {
                                }
                            }
                        }


                        // A filter button shows as selected when its type's value is in
                        // filteringObjectTypes, marking which types the current filter keeps.
                        val filteringTypes = objectInfo.filteringObjectTypes
                        menuLayout.getFilterPenView()?.setSelected(filteringTypes.contains(AnnotationType.drawingBallPen.value ))

                        menuLayout.getFilterHighlighterView()?.setSelected(filteringTypes.contains(AnnotationType.drawingHighlighter.value))

                        menuLayout.getFilterImageView()?.setSelected(filteringTypes.contains(AnnotationType.imageFile.value))

                        menuLayout.getFilterTextView()?.setSelected(filteringTypes.contains(AnnotationType.textbox.value))

                        menuLayout.getFilterMaskingView()?.setSelected(filteringTypes.contains(AnnotationType.masking.value))

                        menuLayout.getFilterStickyNoteView()?.setSelected(filteringTypes.contains(AnnotationType.stickyNote.value))

                    }

                    // Visibility follows the flags from the loop, so a filter button appears only
                    // for a type present in the selection.
                    menuLayout.getFilterPenView()?.visibility =
                        if (showPenFilter) View.VISIBLE else View.GONE
                    menuLayout.getFilterHighlighterView()?.visibility =
                        if (showHighlighterFilter) View.VISIBLE else View.GONE
                    menuLayout.getFilterImageView()?.visibility =
                        if (showImageFilter) View.VISIBLE else View.GONE
                    menuLayout.getFilterTextView()?.visibility =
                        if (showTextFilter) View.VISIBLE else View.GONE
                    menuLayout.getFilterMaskingView()?.visibility =
                        if (showMaskingFilter) View.VISIBLE else View.GONE
                    menuLayout.getFilterStickyNoteView()?.visibility =
                        if (showStickyFilter) View.VISIBLE else View.GONE
                    //shape
                    menuLayout.getFilterStickyNoteView()?.visibility =
                        if (showShapeFilter) View.VISIBLE else View.GONE

                    //hide color
                    if (!containOnlySingleAnnotationGroup && (showPenFilter || showHighlighterFilter || showImageFilter || showTextFilter || showMaskingFilter || showStickyFilter || showShapeFilter)) {
                        // With more than one type and at least one filter button showing, colour
                        // buttons and recent colours are hidden whatever the screen size.
                        menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(false)
                        menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(false)
                    } else {
                        if (ViewMetrics.isCompactLayout()) {
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(false)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(false)
                        } else {
                            // for Tablet
                            menuLayout.getPenColorEditMenu()?.setColorButtonsVisible(true)
                            menuLayout.getShapeColorEditMenu()?.setRecentColorsVisible(true)
                        }
                    }
                    // Only the mixed-type branch sets this, so the filtering view appears for no
                    // other selection kind.
                    content = true
                }
                ShapeObject.SelectionType.IMAGE_OBJECT -> {
                    // A single image offers crop only when show is false; the same flag also hides
                    // the sticker, crop view, copy and cut items below.
                    crop = !show
                    isPen = false
                    containShape = false
                }
                ShapeObject.SelectionType.STICKYNOTE_OBJECT -> {
                    supportSticker = false
                    stickyNote = true
                    isPen = false
                    containShape = false
                }
                ShapeObject.SelectionType.TEXTBOX_OBJECT -> {
                    textEdit = true
                    isPen = false
                    containShape = false
                }
                else -> {
                    // Any other selection kind gets neither the pen nor the shape colour menu.
                    isPen = false
                    containShape = false
                }
            }
            // annotation editor

            menuLayout.getPenColorEditMenu()?.visibility = if (isPen) View.VISIBLE else View.GONE

            // The shape colour menu appears only when containShape survived its branch; the image,
            // sticky-note, textbox and other branches clear it.
            menuLayout.getShapeColorEditMenu()?.visibility = if (containShape) View.VISIBLE else View.GONE
            // The preset popup needs a fill colour and no pen-like objects, the same condition as
            // the fill colour item apart from containShape.
            menuLayout.getShapeColorEditMenu()?.setPresetPopupLayout(isHexColor && (!containsAnnot))
            menuLayout.getShapeColorEditMenu()?.let { menu ->
                val shapeC = menuLayout.getShowLineCurveButton()
                val isPolylineFlag = (objectInfo?.shapeType == ShapeType.polyline.value)
                menu.getLineCurveBtn()?.visibility =
                    if (shapeC) View.VISIBLE else View.GONE
                // A polyline gets the convert-to-straight icon, and any other shape type gets the
                // convert-to-curve icon.
                if (isPolylineFlag) {
                    menu.getLineCurveBtn()?.setImageResource(R.drawable.ic_menubar_translate_to_straight)
                } else {
                    menu.getLineCurveBtn()?.setImageResource(R.drawable.ic_menubar_translate_to_curve)
                }
            }
            if (isPen) {
                // Colour buttons are filled only when the pen colour menu is visible.
                menuLayout.getPenColorEditMenu()?.populateColorButtons()
            }

            menuLayout.getTextEditContainer()?.visibility =
                    if (textEdit) View.VISIBLE else View.GONE

            menuLayout.getStickyNoteEditContainer()?.visibility =
                if (stickyNote) View.VISIBLE else View.GONE

            menuLayout.getCropContainer()?.visibility = if (crop) View.VISIBLE else View.GONE

            // Driven by content, which only the mixed-type branch sets to true.
            menuLayout.getFilteringView()?.visibility =
                if (content) View.VISIBLE else View.GONE
            // Stickers need both sticker support and show being false.
            menuLayout.getStickerContainer()?.visibility =
                    if (supportSticker && !show) View.VISIBLE else View.GONE

            menuLayout.getCropView()?.visibility = if(!show) View.VISIBLE else View.GONE

            menuLayout.getCopyContainer()?.visibility = if(!show) View.VISIBLE else View.GONE

            menuLayout.getCutContainer()?.visibility = if(!show) View.VISIBLE else View.GONE

            // The ordering items and lock icons are hidden for every selection kind, after all
            // other sections are set.
            menuLayout.getOrderTopView()?.visibility = View.GONE
            menuLayout.getOrderBottomView()?.visibility =
                View.GONE
            menuLayout.hideLockIcons()
        }

        // Posted even when objectMenuLayout is null; it runs at least 100 ms after this method
        // returns, once the visibility changes above are in place, and receives this view, the
        // selection rectangle and the selection type.
        postDelayed(PopupObjectPositionTask(this@PopupObjectMenuContainerLayout, selRect, selectionType), 100)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The safe cast leaves objectMenuLayout null instead of throwing when the found view has
        // another type or is missing.
        objectMenuLayout = findViewById<View>(R.id.id_popup_objectselectionmenu_layout) as? PopupObjectMenuLayout

        // Hands over any listener stored before inflation finished.
        objectMenuLayout?.setActionListener(actionListener)
    }

    /**
     * Stores the listener for onFinishInflate and forwards it now if the inner menu already
     * exists, so either call order reaches the menu.
     */
    fun setActionListener(actionListener: ObjectMenuListener?) {
        this.actionListener = actionListener
        objectMenuLayout?.let {
            it.setActionListener(actionListener)
        }
    }
}
