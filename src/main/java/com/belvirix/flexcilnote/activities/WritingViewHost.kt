package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.SizeF
import android.view.ViewGroup
import app.control.DrawingResources
import app.control.ViewMetrics
import app.fileimport.CameraCapture
import app.drawing.model.ShapeType
import app.share.BallonColorPickerShower
import app.share.MaskingCheckListener
import app.share.WritingToolbarCallback
import com.belvirix.flexcilnote.ui.ballonpopup.addimage.AddImagePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.laser.LaserEdtingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.lasso.LassoConfigLayout
import com.belvirix.flexcilnote.ui.ballonpopup.masking.MaskingCheckLayout
import com.belvirix.flexcilnote.ui.ballonpopup.popupnote.PopupNoteDocSelectorLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout
import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioMoreOptionLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.modalpopup.audiorecording.AudioNameEditLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import listener.AddImageListener
import writing.pen.PenManager
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.doOnLayout
import android.widget.Toast
import app.bookmark.AudioBookmarkSync
import app.callback2.NameValidator
import app.callbacks2.ProcessingResultListener
import app.editing.TextBoxEditorManager
import app.fileimport.FileImportCallback
import app.modal.ModalCallback
import app.writing.listeners.DocTabCallback
import app.writing.listeners.PageSelectionListener
import app.writing.listeners.WritingViewCallbacks
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.writingView.ColorPickerOption
import com.belvirix.flexcilnote.ui.ballonpopup.doctabmenu.DocumentTabMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import com.belvirix.flexcilnote.ui.modalpopup.pagemove.PageMovingLayout

/**
 * WritingFragment's dataSource: what the editor asks of its activity. It hosts the page
 * navigator (PDFFilesNavigationContainerMain), inflated into the activity's root on first use,
 * and shows the tool and selection popups as balloons of the activity's popup container.
 */
internal class WritingViewHost(private val activity: WritingViewActivity) : WritingViewCallbacks {

    private var navigator: PDFFilesNavigationContainerMain? = null

    /** The navigator, inflated over the editor the first time it is asked for. */
    fun getNavigator(): PDFFilesNavigationContainerMain {
        navigator?.let { return it }
        val root = activity.rootContainer!!
        val nav = LayoutInflater.from(activity).inflate(R.layout.writing_pdfnavigation_container, root, false)
            as PDFFilesNavigationContainerMain
        // Above the fragment and side panel, below the popups and progress overlay.
        root.addView(nav, root.indexOfChild(activity.ballonPopupContainer).coerceAtLeast(0))
        // Its note and folder editors are pages of the editor's slide-up container itself (the
        // container's own finding and showing are for pages nested in one it already shows).
        activity.slideUpContainer?.let { container ->
            nav.slideUpController = object : com.belvirix.flexcilnote.ui.slideup.SlideUpContentController by container {
                override fun findViewGroup(id: Int): ViewGroup? = container.inflateContentView(id)

                override fun showContent(content: ViewGroup, animated: Boolean, replace: Boolean) =
                    container.showContentDirect(content, 0, animated)
            }
        }
        navigator = nav
        return nav
    }

    /**
     * Called with a page key by the navigator button (shows the navigator on [fileKey] and its
     * page), and without one each time the fragment opens a document: then an open navigator
     * follows the document.
     */
    override fun openFile(fileKey: String?, pageKey: String?, animated: Boolean) {
        if (pageKey == null && navigator?.visibility != View.VISIBLE) return
        val nav = getNavigator()
        nav.filesNavigationLayout?.setCurrentSelectedItem(fileKey, true, false)
        nav.pagesNavigationLayout?.loadDocument(fileKey, false)
        if (nav.visibility != View.VISIBLE) {
            nav.alpha = if (animated) 0f else 1f
            nav.visibility = View.VISIBLE
            if (animated) nav.animate().alpha(1f).start()
        }
    }

    /** The file dialog is the navigator's files list: picking a document there opens it. */
    override fun showDialog(title: String?, message: String?, cancelable: Boolean, modalCallback: ModalCallback?) {
        modalCallback?.onOpen()
        openFile(message ?: activity.writingFragment?.pdfView?.curFileItemKey, activity.writingFragment?.pdfView?.getCurPageKey() ?: "", true)
    }

    override fun showMessage(message: String) = showToast(message)

    override fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /** "Editable" is asked as whether the side panel is open (the toolbar shifts by its width). */
    override fun isEditable(): Boolean = activity.isSideMenuOpened()

    /** The left panel (web view) has no button shown, so it is never open. */
    override fun isPenMode(): Boolean = false

    override fun dismissPopup() = WritingViewActivity.closePopupMenu(activity)

    override fun selectPage(pageIndex: Int) = activity.moveToPage(pageIndex, true, false)

    override fun getCurrentPage(): Int? = activity.writingFragment?.pdfView?.currentPage

    override fun refresh() = activity.updateLayout()

    /** The add-pen button asks with index -1 (a new pen): the pen edit menu under the button. */
    override fun showPageMenu(pageIndex: Int, rect: Rect) = activity.showPenEditMenu(pageIndex, rect)

    /** The sticker tool tapped again: the sticker packs, on the side panel's sticker page. */
    override fun showStickerMenu(rect: Rect) {
        val side = activity.sideContainer ?: return
        side.visibility = View.VISIBLE
        // setMode sizes the sticker panel from the container's height, which a container that
        // was gone has only after its next layout pass.
        side.doOnLayout { side.setMode(app.belradex.SideMode.STICKERPACK, true) }
        activity.onSideMenuShown()
        // The packs shown are sticker mode: a pick closes them again (StickerListener).
        activity.updateStickerMode(true)
    }

    /** The audio list's delete action: confirming runs [itemListener]'s onComplete (the removal). */
    override fun setItemListener(itemListener: ProcessingResultListener) =
        activity.showConfirmDialog(R.string.delete, R.string.trash_delete_msg, itemListener)

    /** The text box being edited: its colour and size go to the keyboard menu's buttons. */
    override fun setOnClick(editStyleInfo: TextBoxEditorManager.EditStyleInfo?) {
        editStyleInfo?.let { activity.getKeyboardMenu()?.setFontColor(it.jstyle.getColorInt()) }
        // In points of a 768-point page, as TextBoxEditText.setFontSizePt takes them.
        editStyleInfo?.let { activity.getKeyboardMenu()?.fontSize = Math.round(it.jstyle.fontSize * 768).toFloat() }
    }

    // ---- tool and selection popups: balloons of the activity's popup container ----

    /** [layout] inflated for the activity's balloon container, or null when it is not a [T]. */
    private inline fun <reified T : ViewGroup> inflateBalloon(layout: Int): T? =
        activity.ballonPopupContainer?.inflateContent(layout, ViewMetrics.screenSize, true) as? T

    /**
     * Shows [content] by [rect] (a global rect, moved into the editor's coordinates), at [size] or,
     * without one, at the size the content measures to.
     */
    private fun showBalloon(rect: Rect, content: ViewGroup, size: SizeF? = null) {
        val container = activity.ballonPopupContainer ?: return
        val anchor = Rect(rect).also { activity.offsetRectForFragment(it) }
        val shown = size ?: content.let {
            it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            SizeF(it.measuredWidth.toFloat(), it.measuredHeight.toFloat())
        }
        container.show(anchor, shown, content)
    }

    /** The "more tools" button: the tools kept off the toolbar, acting on the fragment through [anchor]. */
    override fun showAnchorPopup(anchor: View?, rect: Rect) {
        val popup = inflateBalloon<PenToolbarMoreLayout>(R.layout.ballon_pentoolbar_more_layout) ?: return
        popup.parentView = anchor
        popup.actionListener = WritingToolbarCallback(activity, anchor)
        showBalloon(rect, popup)
    }

    /**
     * The bar over the keyboard shows while a text box is edited (true: the editor opened, with the
     * box's style) and hides when it ends.
     */
    override fun setToolbarVisible(visible: Boolean) {
        activity.getKeyboardMenu()?.visibility = if (visible) View.VISIBLE else View.GONE
        val editor = TextBoxEditorManager.currentEditor.get() ?: return
        if (visible) setOnClick(editor.jstyle?.let { TextBoxEditorManager.EditStyleInfo(it, editor.pageWidth) })
    }

    /**
     * The selected strokes' colour and width; [favorite] picks the round swatches, [highlighter]
     * the opacity slider (and its wider widths), [fixedWidth] the masking pen's widths.
     */
    override fun showPenPopup(rect: Rect, color: Int, favorite: Boolean, thickness: Float, highlighter: Boolean, fixedWidth: Boolean, popupListener: BallonPopupContainer.PopupListener?, changeListener: CustomColorChangeLayout.ChangeListener?) {
        val popup = inflateBalloon<CustomColorChangeLayout>(DrawingResources.colorChangeLayoutRes) ?: return
        popup.setMode(favorite)
        popup.setUseOpacity(highlighter)
        popup.setMasking(fixedWidth)
        popup.setColor(color)
        popup.setStrokeState(thickness, true)
        popup.setListener(changeListener)
        showBalloon(rect, popup, SizeF(ViewMetrics.colorPickerWidth, ViewMetrics.colorPickerHeight))
    }

    /** A selection made into a sticker: the packs to add it to; [onResult] gets the pack's index. */
    override fun showImagePopup(rect: Rect, bitmap: Bitmap, onResult: Function2<Int, Boolean, Unit>) {
        val popup = inflateBalloon<StickerAddSelectionLayout>(R.layout.ballon_sticker_add_selection_layout) ?: return
        popup.listener = StickerSelectionPopupListener({ position, isSelected -> onResult(position, isSelected) }, activity)
        showBalloon(rect, popup)
    }

    /** The masking answer check over masked area [maskingKey] of page [pageIndex]: right or wrong. */
    override fun showImagePopup(pageIndex: Int, rect: Rect, maskingKey: String?) {
        val key = maskingKey ?: return
        val popup = inflateBalloon<MaskingCheckLayout>(R.layout.ballon_masking_check_layout) ?: return
        popup.setListener(MaskingCheckListener(pageIndex, activity, key))
        showBalloon(rect, popup, DrawingResources.ballonMaskingCheckSize)
    }

    /** The lasso tool tapped again: which kinds of objects the lasso selects. */
    override fun showMenu(rect: Rect) {
        val popup = inflateBalloon<LassoConfigLayout>(R.layout.ballon_lasso_config_layout) ?: return
        showBalloon(rect, popup)
    }

    /**
     * The image tool: pick from the gallery (the image-file row uses the same picker, the tree
     * holding no other image picker) or take a photo; [fileImportCallback] gets the files.
     */
    override fun showTagPopup(rect: Rect, fileImportCallback: FileImportCallback?) {
        val popup = inflateBalloon<AddImagePopupMenuLayout>(R.layout.ballon_addimage_popupmenu_layout) ?: return
        val callback = fileImportCallback
        val picker = callback?.let { object : TemplateCustomLayout.ListListener, FileImportCallback by it {} }
        popup.listener = object : AddImageListener {
            override fun onAddImageClicked() {
                dismissPopup()
                picker?.let { activity.showAddImageMenu(it, false) }
            }

            override fun onAddImageClick() = onAddImageClicked()

            override fun onCameraClick() {
                dismissPopup()
                activity.cameraCapture = CameraCapture(activity, callback).also { it.launchCamera() }
            }

            override fun onDismiss() {
                callback?.onCancel()
            }
        }
        showBalloon(rect, popup)
    }


    /** The laser pointer tapped again while on: line or dot pointer and its colour. */
    override fun showLinkPopup(rect: Rect) {
        val popup = inflateBalloon<LaserEdtingLayout>(R.layout.ballon_laser_editing_layout) ?: return
        showBalloon(rect, popup)
    }

    /** The shape tool tapped again: shape type, line, width, opacity and colours of the next shape. */
    override fun showSharePopup(rect: Rect) {
        val popup = inflateBalloon<ShapeEdtingLayout>(R.layout.ballon_shape_editing_layout) ?: return
        popup.loadSettings()
        popup.setListener(object : ShapeEdtingLayout.ShapeEditingListener {
            // The toolbar's shape button shows the chosen shape.
            override fun onShapeTypeChanged(shapeType: ShapeType) {
                activity.writingFragment?.updateToolbarMoreButton(false)
            }

            override fun onColorPickerRequested(swatchView: View, initialColor: Int?, callback: ShapeEdtingLayout.ColorSelectionCallback) =
                BallonColorPickerShower(activity).onPickColor(swatchView, initialColor, object : CustomShapeColorChangeLayout.ColorSelectionListener {
                    override fun onColorSelected(selectedColor: Int) = callback.onColorSelected(selectedColor)
                })
        })
        showBalloon(rect, popup)
    }

    /**
     * The selected shapes' colours, width, opacity and line style ([textColor] carries the dash
     * type); the four flags go to the sections in their order. [colorPickerOption] applies edits.
     */
    override fun showShapePopup(rect: Rect, fillAlpha: Int, fillColor: Int, lineColor: Int, showOpacity: Boolean, showLineWidth: Boolean, showLineType: Boolean, showColorPicker: Boolean, lineWidth: Float, opacity: Int, textColor: Int, colorPickerOption: ColorPickerOption?) {
        val popup = inflateBalloon<CustomShapeColorChangeLayout>(R.layout.ballon_shape_color_change_layout) ?: return
        popup.setSectionVisibility(showOpacity, showLineWidth, showLineType, showColorPicker)
        popup.setColorsAndOpacity(fillAlpha, lineColor, fillColor, opacity)
        popup.setDashType(textColor)
        popup.initStrokeWidth(lineWidth, true)
        popup.setListener(colorPickerOption)
        popup.setCustomShapeEditingListener(BallonColorPickerShower(activity))
        showBalloon(rect, popup)
    }

    /**
     * The pen editor (activity.showPenEditMenu): pen [index] of the pen list with its values loaded,
     * or for -1 (the add-pen button) a new pen, which the editor's button then adds.
     */
    fun showPenEditor(index: Int, rect: Rect) {
        PenEditingLayout.currentPenIndex = index
        PenManager.getPen(index)?.let { pen ->
            PenEditingLayout.drawingMode = pen.getType
            PenEditingLayout.penColor = pen.getColor
            PenEditingLayout.straightLineEnabled = pen.isStraightLine
            PenEditingLayout.lineStyle = pen.getDashType
            PenEditingLayout.setStrokeWidth(pen.getWidth)
        }
        val popup = inflateBalloon<PenEditingLayout>(R.layout.ballon_pen_editing_layout) ?: return
        showBalloon(rect, popup, DrawingResources.penEditingPopupSize)
    }

    /** The recording options, from the audio list's option button. */
    override fun showCopyPopup(rect: Rect) {
        val popup = inflateBalloon<AudioMoreOptionLayout>(R.layout.ballon_audio_more_option_layout) ?: return
        showBalloon(rect, popup)
    }

    /** The modal container over the editor, added to the activity's root on first use. */
    private fun modalContainer(): ModalPopupContainerLayout? {
        activity.modalPopup?.let { return it }
        val root = activity.rootContainer ?: return null
        val container = LayoutInflater.from(activity).inflate(R.layout.modal_popup_container_layout, root, false)
            as? ModalPopupContainerLayout ?: return null
        root.addView(container)
        activity.modalPopup = container
        return container
    }

    /** Renaming a recording: [bookmarkListener] gets the name typed in. */
    override fun setSyncInfo(bookmarkListener: NameValidator?, audioBookmarkSync: AudioBookmarkSync) {
        val container = modalContainer() ?: return
        val page = container.inflateContent(R.layout.modal_popup_audio_name_edit) as? AudioNameEditLayout ?: return
        page.popupListener = bookmarkListener
        page.setAudioSyncInfo(audioBookmarkSync)
        container.showContent(page, null)
    }

    /** The masking answer check, asked from the popup note's view. */
    override fun showNamePopup(pageIndex: Int, rect: Rect, name: String) = showImagePopup(pageIndex, rect, name)

    /**
     * The scroll handle tapped: the page number to go to, of [pageIndex] pages (the count);
     * [pageSelectionListener] moves there. A number past the end is refused by the popup.
     */
    override fun setPageListener(pageIndex: Int, pageSelectionListener: PageSelectionListener?) {
        val container = modalContainer() ?: return
        val page = container.inflateContent(R.layout.modal_popup_pagemove) as? PageMovingLayout ?: return
        page.setMaxPage(pageIndex)
        page.actionListener = pageSelectionListener
        container.showContent(page, null)
    }

    /** The toolbar's settings button: the viewer options, applied to the editor as they change. */
    override fun showPastePopup(rect: Rect) {
        val popup = inflateBalloon<WritingViewSettingsLayout>(R.layout.ballon_writingview_settings_layout) ?: return
        popup.listener = WritingViewOptionsListener(activity)
        // The pen toolbar management opens from here as a slide-up panel on compact screens.
        popup.setSlideActionController(activity.slideUpContainer)
        popup.setOnWritingViewSettingListener(object : WritingViewSettingsLayout.ActionListener {
            // The management panel's trial button (free version).
            override fun openPenToolbarEditor() = app.purchase.store.StoreLauncher.openStore(activity)

            // A new visible pen count or tool list: the toolbars are laid out again, the more control too.
            override fun refreshPenToolbar() {
                val fragment = activity.writingFragment ?: return
                fragment.refreshToolbarLayout(true)
                fragment.floatingToolContainer?.invalidateButtons(false)
            }
        })
        // Mirroring or presentation is offered only with an external display connected.
        activity.updatePresentation()
        if (app.settings.ConfigManager.viewerSettings.isExternalDisplay) {
            popup.findViewById<View>(R.id.id_presentation_opt_container)?.visibility = View.VISIBLE
        }
        // Placed at the width its layout sets (what the balloon shows), so it stays on the screen.
        popup.measure(View.MeasureSpec.makeMeasureSpec(popup.layoutParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        showBalloon(rect, popup, SizeF(popup.measuredWidth.toFloat(), popup.measuredHeight.toFloat()))
    }

    /** The tab bar's more button: hide the bar, close other or all documents, the recent ones. */
    override fun showSelectionPopup(rect: Rect, multiple: Boolean, docTabCallback: DocTabCallback) {
        val popup = inflateBalloon<DocumentTabMenuLayout>(R.layout.ballon_doctab_menu_layout) ?: return
        popup.setMenuActionListener(DocTabMenuListener(activity, docTabCallback.fragment))
        showBalloon(rect, popup)
    }

    /**
     * The popup note title's button: the library's documents, the note's own ([text], its document
     * key) marked; the one picked is shown in the note.
     */
    override fun showTextPopup(rect: Rect, text: String?) {
        val popup = inflateBalloon<PopupNoteDocSelectorLayout>(R.layout.ballon_popupnote_docselector_layout) ?: return
        popup.adapter?.selectedDocKey = text
        popup.setActionListener(object : PopupNoteDocSelectorLayout.OnDocSelectedListener {
            override fun onDocSelected(docKey: String) {
                activity.writingFragment?.popupNoteContainer?.openNote(null, docKey)
            }
        })
        showBalloon(rect, popup)
    }

    // ---- left empty: the eraser's options (EraserEditingLayout binds no setting), two setters
    // whose use nothing shows; the colour and delete popups have no caller ----

    override fun showSearchPopup(rect: Rect) {}
    override fun showColorPopup(rect: Rect, color: Int, fillColor: Int, strokeColor: Int, showFill: Boolean, showStroke: Boolean, showOpacity: Boolean, showWidth: Boolean, width: Float, lineStyle: Int, arrowStyle: Int, colorPickerOption: ColorPickerOption?) {}
    /**
     * The recordings list's share: each recording of [tags] (audio keys) is copied, off the main
     * thread, into the share folder under its name and then offered to other apps.
     */
    override fun setSelectedTags(tags: MutableSet<String>) {
        val folder = java.io.File(activity.cacheDir, "share").apply { mkdirs() }
        for (key in tags) {
            val audio = app.audio.AudioPlayer.findAudio(key) ?: continue
            val fileName = "${audio.name}.m4a"
            val source = app.drawing.model.StoragePaths.getAudioRecordingPath(key)
            Thread(app.mainui.DeferredTask(activity, source, java.io.File(folder, fileName).path, fileName)).start()
        }
    }
    override fun setItems(items: MutableList<String>) {}
    override fun showDeletePopup(rect: Rect) {}
}
