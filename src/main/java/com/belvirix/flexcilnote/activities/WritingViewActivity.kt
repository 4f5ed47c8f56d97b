package com.belvirix.flexcilnote.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.hardware.display.DisplayManager
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import app.audio.AudioRecorder
import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout
import app.match.StringMatcher
import common.ActionCallback
import drawing.DrawingLayer
import undo.RemoveObjectCommand
import reference.DestinationReference
import app.pdf.session.PdfDocumentSession
import app.writing.listeners.PageAnnotationManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import app.belradex.IndexProvider
import com.belvirix.flexcilnote.writingView.belradex.SideMenuLayerLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The editor's activity. It hosts WritingFragment (whose layout is writing_fragment_main) and the
 * containers the editor's popups, side panel and progress overlay are shown in. It is opened with
 * the document key in the `openfilekey` extra.
 */
class WritingViewActivity : AppCompatActivity(), app.onboarding.DeferredTaskHost {

    // A field, so the Java tasks read it directly; getWritingFragment() below is its getter.
    @JvmField
    var writingFragment: WritingFragment? = null

    /** One page/annotation index of the open document; the side panels read it under several names. */
    val pageAnnotationManager = PageAnnotationManager()
    val documentState: PageAnnotationManager get() = pageAnnotationManager
    val audioRecordingState: PageAnnotationManager get() = pageAnnotationManager
    val navigationController: PageAnnotationManager get() = pageAnnotationManager
    val outlineDataManager: PageAnnotationManager get() = pageAnnotationManager
    val pageManager: PageAnnotationManager get() = pageAnnotationManager

    val documentSession: PdfDocumentSession? get() = writingFragment?.pdfView?.getPdfDocumentItem()

    var rootContainer: ViewGroup? = null
    val rootView: View? get() = rootContainer
    var anchorView: View? = null
    var sideContainer: SideContainerLayout? = null
    val sideContainerLayout: SideContainerLayout? get() = sideContainer
    var sideMenuLayerLayout: SideMenuLayerLayout? = null
    var ballonPopupContainer: BallonPopupContainer? = null
    /** The same container as a field, as the Java landing tasks read it; set with it in onCreate. */
    @JvmField
    var balloonContainer: BallonPopupContainer? = null
    val ballonPopup: BallonPopupContainer? get() = ballonPopupContainer
    var slideUpContainer: SlideUpContainerLayout? = null
    val slideUpContainerLayout: SlideUpContainerLayout? get() = slideUpContainer
    /** The content the slide-up panel shows now. */
    val audioOptionsView: View? get() = slideUpContainer?.getCurrentContentViewGroup()?.get()
    val slideUpLayout: SlideUpContainerLayout? get() = slideUpContainer
    var processingProgressLayout: DefaultProcessingProgressLayout? = null
    /** The progress layout as a field, as the Java tasks read it; set with it in onCreate. */
    @JvmField
    var processingLayout: DefaultProcessingProgressLayout? = null
    val defaultProgress: DefaultProcessingProgressLayout? get() = processingProgressLayout
    var dimmedBg: View? = null
    val overlayView: View? get() = dimmedBg
    val contentOverlay: View? get() = dimmedBg
    val stickerContainer: StickerContainerLayout? get() = sideContainer?.stickerContainer
    val stickerContainerLayout: StickerContainerLayout? get() = stickerContainer
    val stickerLayout: StickerContainerLayout? get() = stickerContainer

    /** Alpha and duration of the dimmed overlay shown behind progress and popups. */
    @JvmField
    val overlayAlpha = 0.4f
    @JvmField
    val overlayAnimDuration = 200L
    val overlayAnimationDuration: Long get() = overlayAnimDuration
    private val launchTimestamp = System.currentTimeMillis()

    var isStickerModeActive = false
    var isBelraDexOpen = false
    var isSideContainerReady = false
    private var searchMode = false
    private var popupRect: Rect? = null
    private var syncHolding = false

    /** Tasks waiting for the fragment's document to be ready (see executeWhenReady/runWhenReady). */
    private val readyTasks = ArrayList<() -> Unit>()
    private val pendingActions = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved page edits reach the open editors' annotation lists through the registry.
        app.writing.WritingActivityRegistry.activities.add(java.lang.ref.WeakReference(this))
        setContentView(R.layout.writing_activity_main)
        rootContainer = findViewById(R.id.id_writing_root_container)
        sideContainer = findViewById<View>(R.id.id_writing_side_container) as? SideContainerLayout
        isSideContainerReady = sideContainer != null
        // The side panel reads the shown page through this and closes itself through it.
        sideContainer?.setListener(object : IndexProvider {
            override fun getIndex(): Int? = writingFragment?.pdfView?.currentPage

            override fun onCloseRequested() = closeBelraDex(true)
        })
        // Its sticker page's picks, imports and pack operations.
        sideContainer?.setListener(StickerListener(this))
        sideMenuLayerLayout = findViewById<View>(R.id.id_writing_sidemenu_layer) as? SideMenuLayerLayout
        ballonPopupContainer = findViewById<View>(R.id.id_ballon_popup_container) as? BallonPopupContainer
        balloonContainer = ballonPopupContainer
        slideUpContainer = findViewById<View>(R.id.id_slideup_container) as? SlideUpContainerLayout
        processingProgressLayout = findViewById<View>(R.id.id_processing_layout) as? DefaultProcessingProgressLayout
        processingLayout = processingProgressLayout
        dimmedBg = findViewById(R.id.id_dimmed_bg)
        keyboardMenu = findViewById<View>(R.id.id_keyboard_custom_menu) as? EditTextKeyboardCustomMenuLayout
        KeyboardMenuListener(this).let { keyboardMenu?.actionListener = it; keyboardMenu?.listener = it }
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(app.share.KeyboardLayoutListener(this))
        // Images, text or links dragged from another app or pane onto a page.
        rootContainer?.setOnDragListener(app.share.WritingDragListener(this))

        val fragment = supportFragmentManager.findFragmentById(R.id.id_writing_fragment_container) as? WritingFragment
            ?: WritingFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.id_writing_fragment_container, it).commitNow()
            }
        writingFragment = fragment
        fragment.dataSource = WritingViewHost(this)
        applyWindowOptions()
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).registerDisplayListener(displayListener, null)
        openFromIntent(intent)
        // The first-run landings wait for the first layout (WritingViewUtils.runDeferredSetup).
        window.decorView.post(app.share.WritingViewActionRunnable(this, 0))
    }

    // ---- pickers of the note editor's custom templates ----

    private var pdfFilePicker: app.pdfpicker.PdfFilePicker? = null
    private var galleryPicker: app.fileimport.GalleryPicker? = null
    /** The Image tool's Photo capture under way, kept for its result (3823). */
    var cameraCapture: app.fileimport.CameraCapture? = null

    fun getActivityResultListener(): app.pdfpicker.PdfFilePicker? = pdfFilePicker

    fun setActivityResultListener(picker: app.pdfpicker.PdfFilePicker?) {
        pdfFilePicker = picker
    }

    /** Picks an image from the gallery for [listener]; one picker is kept, later calls swap its listener. */
    fun showAddImageMenu(listener: com.belvirix.flexcilnote.ui.template.TemplateCustomLayout.ListListener, allowMultiple: Boolean) {
        val picker = galleryPicker?.also { it.listener = listener } ?: app.fileimport.GalleryPicker(this, listener)
        galleryPicker = picker
        picker.requestPermissions(allowMultiple)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pdfFilePicker?.onActivityResult(requestCode, resultCode, data)
        galleryPicker?.handleActivityResult(requestCode, resultCode, data)
        cameraCapture?.handleActivityResult(requestCode, resultCode)
        // The store (StoreLauncher, request 4512) closed: the locked option refreshes its locks.
        if (requestCode == 4512) {
            when (val callback = unlockCallback) {
                is common.ActionCallback -> callback.onFinished()
                is listeners.ActionCallback -> callback.onDataChanged()
            }
            unlockCallback = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pdfFilePicker?.onPermissionResult(requestCode)
        galleryPicker?.handlePermissionResult(requestCode)
    }

    // ---- first-run landings ----

    fun showStylusOptionMigration(migration: app.onboarding.StylusOptionMigration) = migration.invoke()

    fun showMaskingOptionCheck(check: app.onboarding.MaskingOptionCheck) = check.invoke()

    /** The stylus option balloon over the pen list; [onClosed] runs when the user closes it. */
    override fun showStylusOptionLanding(onClosed: () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        CoroutineScope(Dispatchers.Main).launch(
            block = app.share.LandingUICoroutine(this, onClosed, null) as suspend CoroutineScope.() -> Unit
        )
    }

    /** The two masking balloons, one after the other; [onClosed] runs when the second closes. */
    override fun showMaskingOptionLanding(onClosed: () -> Unit) {
        val showSecond: () -> Unit = {
            @Suppress("UNCHECKED_CAST")
            CoroutineScope(Dispatchers.Main).launch(
                block = app.share.LandingMaskingSecondCoroutine(this, onClosed, null) as suspend CoroutineScope.() -> Unit
            )
        }
        @Suppress("UNCHECKED_CAST")
        CoroutineScope(Dispatchers.Main).launch(
            block = app.share.LandingMaskingFirstCoroutine(this, showSecond, null) as suspend CoroutineScope.() -> Unit
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromIntent(intent)
    }

    /** Opens the document named by the `openfilekey` extra once the fragment's view exists. */
    private fun openFromIntent(intent: Intent?) {
        val key = intent?.getStringExtra("openfilekey") ?: return
        val fragment = writingFragment ?: return
        val open = Runnable {
            if (!fragment.openDocument(key, null, null, true)) showEmptyState()
        }
        val view = fragment.view
        if (view != null) view.post(open) else rootContainer?.post(open)
    }

    override fun onBackPressed() {
        if (ballonPopupContainer?.visibility == View.VISIBLE) {
            closePopupMenu(this)
            return
        }
        // The back key closes what lies open over the pages, else leaves the editor as the
        // toolbar's Back does (handleBackAction is the sticky-note tool's).
        val pageManager = rootContainer?.children?.filterIsInstance<com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain>()
            ?.firstOrNull { it.visibility == View.VISIBLE }
        when {
            pageManager != null -> pageManager.onClose()
            isSideMenuOpened() -> closeBelraDex(true)
            writingFragment?.isPopupNoteVisible() == true -> writingFragment?.hidePopupNoteContainer()
            else -> onToolbarMenuClick()
        }
    }

    /**
     * A hardware key (a keyboard, DeX) that no view took: the shortcut app.control.KeyBindings has
     * for it runs the editor's action it names, on the popup note's view for the *_POPUP ones.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        val fragment = writingFragment ?: return super.onKeyDown(keyCode, event)
        val action = app.control.KeyBindings.findAction(keyCode, event) ?: return super.onKeyDown(keyCode, event)
        val toolbarButton = { id: Int -> findViewById<View>(id)?.performClick() }
        when (action) {
            app.control.KeyAction.NONE -> return super.onKeyDown(keyCode, event)
            app.control.KeyAction.PENMODE_CHANGE -> fragment.updateToolMode()
            app.control.KeyAction.SHOWMENU_STATUS -> toolbarButton(R.id.id_toolsimply_btn)
            app.control.KeyAction.MOVE_LEFT -> fragment.scrollToPrevPage(false)
            app.control.KeyAction.MOVE_RIGHT -> fragment.scrollToNextPage(false)
            app.control.KeyAction.MOVE_TOP -> fragment.scrollByHalfScreen(false)
            app.control.KeyAction.MOVE_BOTTOM -> fragment.animateScrollByPage(false)
            app.control.KeyAction.NEXT_PAGE -> fragment.moveToNextPage(false)
            app.control.KeyAction.PREV_PAGE -> fragment.goToPreviousPage(false)
            app.control.KeyAction.ZOOM_IN -> fragment.zoomView(KEY_ZOOM_STEP, false)
            app.control.KeyAction.ZOOM_OUT -> fragment.zoomView(1f / KEY_ZOOM_STEP, false)
            app.control.KeyAction.TO_FILEMANAGER -> toolbarButton(R.id.id_toolbar_btnback)
            app.control.KeyAction.TO_PAGEMANAGER -> toolbarButton(R.id.id_toolbar_btn_pdfnavigation)
            app.control.KeyAction.DOCTAB_NEXT -> openTab { keys, i -> (i + 1) % keys.size }
            app.control.KeyAction.DOCTAB_PREV -> openTab { keys, i -> (i - 1 + keys.size) % keys.size }
            app.control.KeyAction.DOCTAB_CLOSE -> fragment.pdfView?.curDocumentKey?.let { fragment.docTabList?.removeTab(it) }
            app.control.KeyAction.SIDEMENU_TOGGLE -> if (isSideMenuOpened()) closeBelraDex(true) else toolbarButton(R.id.id_toolbar_btnsidemenu)
            app.control.KeyAction.SIDEMENU_PAGENAV -> showSideContent(app.filemanager.option.SideContentType.NAVIGATION)
            app.control.KeyAction.SIDEMENU_OUTLINE -> showSideContent(app.filemanager.option.SideContentType.OUTLINE)
            app.control.KeyAction.SIDEMENU_BOOKMARK -> showSideContent(app.filemanager.option.SideContentType.BOOKMARK)
            app.control.KeyAction.SIDEMENU_ANNOT -> showSideContent(app.filemanager.option.SideContentType.ANNOTATION)
            app.control.KeyAction.SHOW_POPUPNOTE -> fragment.showPopupNoteContainer()
            app.control.KeyAction.HIDE_POPUPNOTE -> fragment.hidePopupNoteContainer()
            app.control.KeyAction.MOVE_LEFT_POPUP -> fragment.scrollToPrevPage(true)
            app.control.KeyAction.MOVE_RIGHT_POPUP -> fragment.scrollToNextPage(true)
            app.control.KeyAction.MOVE_TOP_POPUP -> fragment.scrollByHalfScreen(true)
            app.control.KeyAction.MOVE_BOTTOM_POPUP -> fragment.animateScrollByPage(true)
            app.control.KeyAction.NEXT_PAGE_POPUP -> fragment.moveToNextPage(true)
            app.control.KeyAction.PREV_PAGE_POPUP -> fragment.goToPreviousPage(true)
            app.control.KeyAction.TO_PAGEMANAGER_POPUP -> fragment.getPopupNotePdfView()?.let {
                (fragment.dataSource as? WritingViewHost)?.openFile(it.curFileItemKey, it.getCurPageKey() ?: "", true)
            }
            app.control.KeyAction.ZOOM_IN_POPUP -> fragment.zoomView(KEY_ZOOM_STEP, true)
            app.control.KeyAction.ZOOM_OUT_POPUP -> fragment.zoomView(1f / KEY_ZOOM_STEP, true)
            app.control.KeyAction.SEARCH -> toolbarButton(R.id.id_toolbar_btn_search)
            app.control.KeyAction.TEXTBOX -> fragment.handleDismissAction()
            app.control.KeyAction.CAMERA -> {
                writing.pen.PenManager.selectImageTool()
                app.fileimport.CameraCapture(this, fragment.callbackHandler).launchCamera()
            }
            app.control.KeyAction.GALLERY -> {
                writing.pen.PenManager.selectImageTool()
                val callback = fragment.callbackHandler
                showAddImageMenu(object : com.belvirix.flexcilnote.ui.template.TemplateCustomLayout.ListListener,
                    app.fileimport.FileImportCallback by callback {}, false)
            }
            app.control.KeyAction.LASSO -> fragment.applyViewVisibility(null, false)
            else -> openTab { keys, _ -> (action.ordinal - app.control.KeyAction.TAB_INDEX_1.ordinal).takeIf { it < keys.size } }
        }
        return true
    }

    /** Opens the document tab [pick] chooses from the tabs' keys and the shown one's index. */
    private fun openTab(pick: (List<String>, Int) -> Int?) {
        val fragment = writingFragment ?: return
        val keys = fragment.docTabList?.getDocumentKeyList()?.takeIf { it.isNotEmpty() } ?: return
        val index = pick(keys, keys.indexOf(fragment.pdfView?.curDocumentKey)) ?: return
        fragment.openDocumentByKey(keys[index], null, null, false)
    }

    /** The side panel opened on its [type] page. */
    private fun showSideContent(type: app.filemanager.option.SideContentType) {
        sideContainer?.setContentType(type)
        if (!isSideMenuOpened()) findViewById<View>(R.id.id_toolbar_btnsidemenu)?.performClick()
    }

    fun getWritingFragment(): WritingFragment? = writingFragment
    @JvmName("rootContainerNow")
    fun getRootContainer(): ViewGroup? = rootContainer
    @JvmName("dimmedBgNow")
    fun getDimmedBg(): View? = dimmedBg
    @JvmName("slideUpContainerNow")
    fun getSlideUpContainer(): SlideUpContainerLayout? = slideUpContainer
    @JvmName("defaultProgressNow")
    fun getDefaultProgress(): DefaultProcessingProgressLayout? = processingProgressLayout
    /** The bar over the soft keyboard while a text box is edited. */
    @JvmField
    var keyboardMenu: EditTextKeyboardCustomMenuLayout? = null
    @JvmName("keyboardMenuNow")
    fun getKeyboardMenu(): EditTextKeyboardCustomMenuLayout? = keyboardMenu
    /** The modal popup container over the editor; WritingViewHost adds it to the root on first use. */
    @JvmField
    var modalPopup: com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout? = null

    /** The soft keyboard as the window sees it. */
    val keyboardVisibilityUtils: KeyboardVisibility get() = KeyboardVisibility(window.decorView)

    class KeyboardVisibility(private val root: View) {
        /** The keyboard's height in pixels; 0 while it is hidden. */
        fun keyboardState(): Int =
            androidx.core.view.ViewCompat.getRootWindowInsets(root)
                ?.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime())?.bottom ?: 0
    }
    fun getFadeFactor(): Float = overlayAlpha
    fun getLaunchTimestamp(): Long = overlayAnimDuration
    val pdfView: AnnotationPDFView? get() = writingFragment?.pdfView
    val popupNotePdfView: AnnotationPDFView? get() = writingFragment?.getPopupNotePdfView()

    // ---- ready / listeners ----

    /** Runs the action once the fragment has a document; at once if it already has one. */
    fun executeWhenReady(action: Runnable) {
        if (writingFragment?.pdfView?.getPdfDocumentItem() != null) action.run()
        else readyTasks.add { action.run() }
    }

    fun runWhenReady(callback: ActionCallback?) {
        if (writingFragment?.pdfView?.getPdfDocumentItem() != null) callback?.onFinished()
        else readyTasks.add { callback?.onFinished() }
    }

    /** Called by the fragment when its document is open: runs what waited for it. */
    fun onDocumentReady() {
        pageAnnotationManager.documentRef = java.lang.ref.WeakReference(documentSession)
        pageAnnotationManager.rebuildPageIndex()
        val tasks = ArrayList(readyTasks)
        readyTasks.clear()
        tasks.forEach { it() }
    }

    fun registerListener(listener: Any) {
        pendingActions.add(listener)
    }

    // ---- progress ----

    fun updateProgressMessage(message: String) {
        processingProgressLayout?.setMessage(message)
    }

    fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun setProgressVisible(visible: Boolean) {
        val layout = processingProgressLayout ?: return
        if (visible) {
            layout.reset()
            layout.visibility = View.VISIBLE
            dimmedBg?.visibility = View.VISIBLE
            dimmedBg?.alpha = overlayAlpha
        } else {
            layout.visibility = View.GONE
            dimmedBg?.visibility = View.GONE
        }
    }

    // ---- popups ----

    fun setPopupRect(rect: Rect?) {
        popupRect = rect
    }

    fun inflateLayout(layoutId: Int): ViewGroup? =
        layoutInflater.inflate(layoutId, rootContainer, false) as? ViewGroup

    fun inflateContent(layoutId: Int, size: Size, useFilled: Boolean): ViewGroup? =
        ballonPopupContainer?.inflateContent(layoutId, size, useFilled)

    /** Shows a content view in the middle of the editor over the dimmed background. */
    fun showPopupView(content: ViewGroup, size: SizeF?) {
        val root = rootContainer ?: return
        (content.parent as? ViewGroup)?.removeView(content)
        val params = android.widget.FrameLayout.LayoutParams(
            size?.width?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            size?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        dimmedBg?.visibility = View.VISIBLE
        root.addView(content, params)
    }

    fun showModalPopup(content: Any?, size: SizeF?) {
        (content as? ViewGroup)?.let { showPopupView(it, size) }
    }

    /** Plain confirm dialog: confirm reports onComplete, cancel onDismiss. */
    fun showConfirmDialog(
        titleRes: Int, messageRes: Int, confirmRes: Int, confirmColor: Int?,
        cancelRes: Int?, size: SizeF?, listener: ProcessingResultListener?
    ) {
        showDialog(getString(titleRes), getString(messageRes), confirmRes, cancelRes ?: R.string.cancel, listener)
    }

    /** Confirm dialog with the plain OK and cancel buttons. */
    fun showConfirmDialog(titleRes: Int, messageRes: Int, listener: ProcessingResultListener?) {
        showConfirmDialog(titleRes, messageRes, R.string.ok, null, null, null, listener)
    }

    fun showActionDialog(
        titleRes: Int, messageRes: Int, messageColor: Int?, confirmRes: Int, confirmColor: Int?,
        size: SizeF?, listener: ProcessingResultListener?
    ) {
        showDialog(getString(titleRes), getString(messageRes), confirmRes, R.string.cancel, listener)
    }

    fun showConfirmPopup(
        titleRes: Int, messageRes: Int, messageColor: Int?, confirmRes: Int, confirmColor: Int?,
        style: Any?, listener: ProcessingResultListener?
    ) {
        showDialog(getString(titleRes), getString(messageRes), confirmRes, R.string.cancel, listener)
    }

    fun showCopyrightDialog(titleRes: Int, message: String, confirmRes: Int, color: Int, listener: Any?) {
        AlertDialog.Builder(this).setTitle(titleRes).setMessage(message)
            .setPositiveButton(confirmRes) { _, _ -> (listener as? Runnable)?.run() }
            .show()
    }

    private fun showDialog(title: String, message: String, confirmRes: Int, cancelRes: Int, listener: ProcessingResultListener?) {
        listener?.onStart()
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(confirmRes) { _, _ -> listener?.onComplete() }
            .setNegativeButton(cancelRes) { _, _ -> listener?.onDismiss() }
            .setOnCancelListener { listener?.onDismiss() }
            .show()
    }

    fun onDialogDismissed() {
        dimmedBg?.visibility = View.GONE
    }

    // ---- page moves ----

    fun moveToPage(index: Int, animated: Boolean, forceSelection: Boolean) {
        writingFragment?.goToPageWithSelection(index, animated, forceSelection)
    }

    fun goToPage(index: Int, animated: Boolean, forceSelection: Boolean) = moveToPage(index, animated, forceSelection)
    fun setFragmentPage(index: Int, animated: Boolean, forceSelection: Boolean) = moveToPage(index, animated, forceSelection)

    fun focusAnnotation(isPopup: Boolean, docKey: String, pageIndex: Int, annotationKey: String, type: Int) {
        val fragment = writingFragment ?: return
        val pageKey = fragment.pdfView?.pdfDocumentItem?.getPageKey(pageIndex)
        if (pageKey == null || !fragment.navigateToAnnotation(docKey, pageKey, annotationKey)) {
            moveToPage(pageIndex, true, false)
        }
    }

    /**
     * Removes an annotation (a masking, for one) that the side list deleted, as an undoable edit
     * on the page the list says it is on, then redraws that page.
     */
    fun revealAnnotation(type: Int, annotationKey: String, pageKey: String?) {
        val view = writingFragment?.pdfView ?: return
        val docKey = view.curDocumentKey ?: return
        val key = pageKey ?: return
        view.performUndoableAction(RemoveObjectCommand(listOf(annotationKey), docKey, key))
        val pageIndex = view.pdfDocumentItem?.indexOfPageKey(key) ?: -1
        if (pageIndex >= 0) view.refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
        pageAnnotationManager.refreshPage(key)
    }

    fun openObjectLink(isPopup: Boolean, docKey: String, pageIndex: Int, objectKey: String, objectIndex: Int) {
        focusAnnotation(isPopup, docKey, pageIndex, objectKey, objectIndex)
    }

    /** Opens the document a reference points at, on the page it names. */
    fun openDocumentPage(destination: DestinationReference?, open: Boolean) {
        val ref = destination ?: return
        val docKey = ref.getDocumentKey().takeIf { it.isNotEmpty() } ?: return
        writingFragment?.openDocument(docKey, ref.recordedPageIndex, false)
    }

    // ---- modes ----

    /** The viewer settings' keep-screen-on and status and navigation bars, applied to the window. */
    fun applyWindowOptions() {
        if (app.pdf.settings.AppSettings.syncSettings.isKeepScreenOn()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val bars = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        val settings = app.settings.ConfigManager.viewerSettings
        val statusBars = androidx.core.view.WindowInsetsCompat.Type.statusBars()
        val navigationBars = androidx.core.view.WindowInsetsCompat.Type.navigationBars()
        if (settings.isStatusBarVisible()) bars.show(statusBars) else bars.hide(statusBars)
        if (settings.isNavBarVisible()) bars.show(navigationBars) else bars.hide(navigationBars)
    }

    private var presentation: app.display.ResourceIds? = null

    // An external display connected or gone: the presentation follows.
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = updatePresentation()
        override fun onDisplayRemoved(displayId: Int) = updatePresentation()
        override fun onDisplayChanged(displayId: Int) {}
    }

    override fun onDestroy() {
        app.writing.WritingActivityRegistry.unregister(this)
        (getSystemService(DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(displayListener)
        presentation?.dismiss()
        super.onDestroy()
    }

    /**
     * Presentation mode with an external (presentation) display connected: the page on screen
     * is shown there alone. Otherwise (mirroring, no display) what it showed is closed.
     */
    fun updatePresentation() {
        // The pen view drawn with the pages below asks for a redraw, as its screen draws do
        // (UiTaskRunnable 14): that one, queued before the reset posted below, is not taken.
        if (drawingPresentation) return
        val display = (getSystemService(DISPLAY_SERVICE) as DisplayManager)
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        val settings = app.settings.ConfigManager.viewerSettings
        settings.isExternalDisplay = display != null
        if (display == null || settings.getPresentationMode() != app.display.PresentationMode.PRESENTATION.value) {
            presentation?.dismiss()
            presentation = null
            settings.isPresentationConnected = false
            return
        }
        val shown = presentation?.takeIf { it.display == display }
            ?: app.display.ResourceIds(this, display).also { presentation = it; it.show() }
        settings.isPresentationConnected = true
        // The pages as the editor draws them, without the toolbar and panels around them.
        val view = writingFragment?.pdfView?.takeIf { it.width > 0 && it.height > 0 } ?: return
        val page = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        drawingPresentation = true
        view.draw(android.graphics.Canvas(page))
        view.post { drawingPresentation = false }
        shown.showPage(page)
    }

    /** Set while the pages are drawn for the presentation, until the draws' requests are run. */
    private var drawingPresentation = false

    fun setFullscreenMode(isFullscreen: Boolean) {
        if (isFullscreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun updateLayout() {
        rootContainer?.requestLayout()
    }

    fun showEmptyState() {
        Toast.makeText(this, R.string.msg_document_not_found, Toast.LENGTH_SHORT).show()
        finish()
    }

    fun closeWritingView() {
        finish()
    }

    fun setSearchMode(on: Boolean) {
        searchMode = on
    }

    /** Searches the open document; results go to the side panel's search list. */
    fun startSearch(text: String) {
        searchMode = true
        val view = writingFragment?.pdfView ?: return
        view.performSearch(text, sideContainer?.searchResultListener, emptyList<Int>())
    }

    fun onSideAction() {
        writingFragment?.showSideMenu()
    }

    /**
     * Wired to the toolbar's search button (WritingToolClickListener2 code 1): opens the side panel
     * on its search page with the search field focused.
     */
    fun onToolbarHomeClick() {
        searchMode = true
        sideContainer?.visibility = View.VISIBLE
        sideContainer?.setMode(app.belradex.SideMode.PDF_SEARCH, true)
        sideContainer?.focusSearchField()
        onSideMenuShown()
    }

    /** Wired to the toolbar's back button (WritingToolClickListener2 code 2): leaves the editor. */
    fun onToolbarMenuClick() = closeWritingView()

    fun isSideMenuOpened(): Boolean = isBelraDexOpen

    /** The sticker packs show inside the side panel (its sticker page is open). */
    fun isSideContainerMode(): Boolean = sideContainer?.mode == app.belradex.SideMode.STICKERPACK

    fun onSideMenuShown() {
        isBelraDexOpen = true
        // The side menu button (WritingFragment.showSideMenu) opens the panel through this.
        sideContainer?.visibility = View.VISIBLE
    }

    fun closeBelraDex(animated: Boolean) {
        isBelraDexOpen = false
        sideContainer?.visibility = View.GONE
    }

    fun updateStickerMode(active: Boolean) {
        isStickerModeActive = active
    }

    /**
     * The sticker panel was closed (its close button, or a pick on a compact screen): sticker mode
     * ends, the side panel that held it closes and the toolbar follows.
     */
    fun onStickerContainerClosed(animated: Boolean) {
        updateStickerMode(false)
        closeBelraDex(animated)
        writingFragment?.refreshToolbarState()
    }

    fun handleImportFinished(success: Boolean) {
        if (!success) Toast.makeText(this, R.string.msg_import_failed, Toast.LENGTH_SHORT).show()
    }

    fun applyStickerDelete(pop: Boolean) {
        stickerContainer?.cancelEdit()
        if (pop) closePopupMenu(this)
    }

    fun offsetRectForFragment(rect: Rect) {
        rect.offset(0, -(writingFragment?.getViewTopOffset() ?: 0))
    }

    fun animateLayoutY(view: View, shift: Float) {
        view.animate().translationY(shift).setDuration(overlayAnimDuration).start()
    }

    fun setSyncHolding(holding: Boolean) {
        syncHolding = holding
    }

    /** The side panel's outline list shows the outline just added or renamed. */
    fun onOutlineAdded() {
        pageAnnotationManager.outlineListener?.reloadOutlines()
    }

    /** The side panel's bookmark list shows the bookmark just added. */
    fun onBookmarkAdded() {
        pageAnnotationManager.selectionHandler?.onEnd()
    }

    /** Selected text's search: the side panel's search page shows with the text in its field, submitted as typed there. */
    fun handleForward(text: String?) {
        val query = text ?: return
        onToolbarHomeClick()
        sideContainer?.searchContainer?.searchView?.run {
            setText(query)
            searchActionListener?.onSearchSubmitted(query, true)
        }
    }

    /** Renders the page's thumbnail and hands it on with the document and page keys it was asked for. */
    fun loadPageThumbnail(docKey: String, pageKey: String, callback: (String, String, android.graphics.Bitmap?) -> Unit) {
        val session = writingFragment?.pdfView?.pdfDocumentItem ?: return
        if (session.docKey != docKey) return
        val index = session.indexOfPageKey(pageKey)
        if (index < 0) return
        writingFragment?.pdfView?.renderThumbnail(index, BitmapCallbackAdapter(docKey, pageKey, callback))
    }

    /** Whether a sync runs, and the editor's display of it. */
    val syncStatusHelper = SyncStatusHelper()

    inner class SyncStatusHelper {
        var isSyncRunning = false

        fun updateSyncState(pending: Boolean) = updateSyncUI(pending)

        /**
         * While a sync runs, the document tabs are refreshed every second; when it has ended the
         * state is shown once more and [callback] hears the end. A timer already running is kept.
         */
        fun startDocTabUpdateTimerIfNeeded(owner: WritingViewActivity, log: String, callback: app.cloudsync.CloudSyncObserver?) {
            if (timerRunning) return
            timerRunning = true
            val tick = object : Runnable {
                override fun run() {
                    owner.writingFragment?.refreshDocTabs()
                    if (isSyncRunning && !owner.isFinishing) {
                        owner.window.decorView.postDelayed(this, 1000L)
                    } else {
                        timerRunning = false
                        updateSyncState(false)
                        callback?.onEnd()
                    }
                }
            }
            owner.window.decorView.post(tick)
        }

        private var timerRunning = false
    }

    fun updateSyncUI(pending: Boolean) {
        sideMenuLayerLayout?.invalidate()
    }

    fun syncDocuments(log: String, silently: Boolean, keys: List<String>?) {
        requestSync(log, silently, keys)
    }

    fun requestSync(log: String, silently: Boolean, keys: List<String>?) {
        if (syncHolding) return
        writingFragment?.pdfView?.pdfDocumentItem?.reload()
    }

    fun reloadDocuments(keys: List<String>?, pageIndex: Int?) {
        writingFragment?.pdfView?.reloadDocument(pageIndex)
    }

    fun handleEditedDocuments(keys: List<String>?, pageIndex: Int?) = reloadDocuments(keys, pageIndex)

    fun reloadPages(pageNames: List<String>?, pageIndex: Int?) = reloadDocuments(pageNames, pageIndex)

    fun refreshAudioState() {
        writingFragment?.refreshRecordingState()
    }

    fun stopRecordingService() {
        AudioRecorder.stopRecording()
    }

    // ---- state other parts read ----

    /** The popup note pane of the editor, if it is shown. */
    val popupNoteView: View? get() = writingFragment?.popupNoteContainer
    val fadeView: View? get() = dimmedBg
    val focusedView: View? get() = currentFocus
    var processingResultListener: ProcessingResultListener? = null

    /** The document and audio a search or an audio jump was asked for while the editor opened. */
    private var currentDocKey: String? = null
    private var currentAudioKey: String? = null
    fun getCurrentDocKey(): String? = currentDocKey
    fun setCurrentDocKey(key: String?) {
        currentDocKey = key
    }
    fun getCurrentAudioKey(): String? = currentAudioKey
    fun setCurrentAudioKey(key: String?) {
        currentAudioKey = key
    }

    /** Shows the annotations recorded with the audio in the side panel's search. */
    fun performSearch(audioKey: String) {
        sideContainer?.onSearchSubmitted(audioKey)
    }

    @JvmName("sideContainerNow")
    fun getSideContainer(): SideContainerLayout? = sideContainer

    fun setProgressText(text: String) {
        processingProgressLayout?.setMessage(text)
    }

    fun refreshAfterSync() {
        writingFragment?.pdfView?.pdfDocumentItem?.reload()
        refreshOnUi(this)
    }

    /** Deletes pages (by key) from the open document. */
    fun deletePages(pageKeys: List<String>, listener: ProcessingResultListener?) {
        listener?.onStart()
        removePages(pageKeys)
        listener?.onComplete()
    }

    fun deletePage(pageKey: String, pageIndex: Int, listener: ProcessingResultListener) {
        val key = documentSession?.getPageKey(pageIndex) ?: pageKey
        deletePages(listOf(key), listener)
    }

    /**
     * The side panel page menu's duplicate work (posted after its "Duplicating pages" message):
     * copies the page right after itself and hides the message; the listener (which reloads the
     * pages) hears when it is done.
     */
    fun removePage(pageKey: String, pageIndex: Int, listener: ProcessingResultListener) {
        val session = documentSession ?: return
        listener.onStart()
        DocumentManager.duplicatePages(this, session.docKey, listOf(pageKey), ArrayList(), object : app.callbacks2.ScrollListener {
            override fun onScrolled(deltaY: Int) {}
            override fun onDismiss() {
                hideProgress(this@WritingViewActivity)
                listener.onDismiss()
            }
            override fun onComplete() {
                hideProgress(this@WritingViewActivity)
                pageAnnotationManager.navigationHandler?.onPageAdded()
                listener.onComplete()
            }
        })
    }

    /** Asks for an outline name for the current page; the matcher decides which names are valid. */
    fun showNameDialog(matcher: StringMatcher, name: String?) {
        val input = android.widget.EditText(this)
        input.setText(name ?: "")
        AlertDialog.Builder(this).setTitle(R.string.side_outline_add_title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = input.text.toString()
                if (matcher.matches(text)) {
                    documentSession?.addOutline(text, writingFragment?.pdfView?.currentPage ?: 0)
                    onOutlineAdded()
                }
                matcher.reset()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> matcher.reset() }
            .show()
    }

    /** The bookmark tab's add button: asks for a name, then bookmarks the current page under it. */
    fun addBookmarkCreateDialog(matcher: StringMatcher, name: String?) {
        val input = android.widget.EditText(this)
        input.setText(name ?: "")
        AlertDialog.Builder(this).setTitle(R.string.side_bookmark_add_title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = input.text.toString()
                if (matcher.matches(text)) {
                    documentSession?.addBookmark(text, writingFragment?.pdfView?.currentPage ?: 0)
                    onBookmarkAdded()
                }
                matcher.reset()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> matcher.reset() }
            .show()
    }

    // ---- page editing ----

    /** Removes the page at pagePath from the open document, then reloads the views. */
    fun removePages(pageKeys: List<String>) {
        val session = documentSession ?: return
        val changed = ArrayList<String>()
        DocumentManager.removePagesFromDocument(session.docKey, pageKeys, changed, false)
        // The editor lays the document out again without them, and the side panel's thumbnails follow.
        reloadDocuments(null, null)
        refreshOnUi(this)
        pageAnnotationManager.navigationHandler?.onPageRemoved()
    }

    /** Closes the open attachments [keys], whose files were just deleted; [listener] hears when done. */
    fun deleteAttachments(keys: List<String>, listener: ProcessingResultListener?) {
        keys.forEach { app.pdf.session.FileHelper.removeAttachment(it, false) }
        listener?.onComplete()
    }

    /**
     * Adds a page at [index]: the side panel page menu's add row, which passes the index after its
     * page; the listener hears when it is done.
     */
    fun duplicatePage(pagePath: String, index: Int, bounds: android.graphics.Rect?, listener: ProcessingResultListener) {
        val session = documentSession ?: return
        listener.onStart()
        DocumentManager.insertBlankPage(index, this, session.docKey) ?: return listener.onDismiss()
        reloadDocuments(null, index)
        pageAnnotationManager.navigationHandler?.onPageAdded()
        listener.onComplete()
    }

    /** Turns the page a quarter turn clockwise, then runs done. */
    fun rotatePage(pagePath: String, pageIndex: Int, done: () -> Unit) {
        val session = documentSession ?: return
        val page = session.getPagePointer(pageIndex) ?: return
        page.addRotation(90f)
        DocumentPage.savePages(session.docKey, session.document?.getDocumentDir() ?: return, session.pages ?: return)
        reloadDocuments(null, pageIndex)
        done()
    }

    fun collectPageDocs(docKey: String, count: Int, callback: ProcessingResultListener) {
        callback.onStart()
        callback.onComplete()
    }

    /**
     * A side-panel page's more row: the page menu by its thumbnail [image]; its rows act on page
     * [position] ([SideMenuPageActions]), [listener] (the list's ScrollGuard) redraws the row after.
     */
    fun showThumbnailPopup(image: android.view.View?, position: Int, listener: Any?) {
        val anchor = image ?: return
        val rect = Rect().also { anchor.getGlobalVisibleRect(it) }
        val popup = ballonPopupContainer ?: return
        val menu = popup.inflateWithExclusion(anchor, rect, R.layout.ballon_side_navigation_more_menu_layout, app.control.ViewMetrics.screenSize)
            as? com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout ?: return
        val fileKey = writingFragment?.pdfView?.curFileItemKey
        menu.setOnItemClickListener(app.share.SideMenuPageActions(this, documentSession?.getPageKey(position) ?: "", position, rect, listener as app.belradex.ScrollGuard))
        menu.updateLockIcons(fileKey?.let { DocumentManager.findFileItem(it, true)?.getType() } ?: 0)
        menu.updateExportVisibility(fileKey)
        // Measured at its set width, the width the balloon shows it at.
        menu.measure(View.MeasureSpec.makeMeasureSpec(menu.layoutParams.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        popup.show(rect, menu, SizeF(menu.measuredWidth.toFloat(), menu.measuredHeight.toFloat()), true)
        // A phone's panel leaves no room beside the page: the menu is kept on the screen, over it.
        popup.contentLayout?.let { it.x = it.x.coerceIn(0f, maxOf(0f, (popup.width - menu.measuredWidth).toFloat())) }
    }

    fun showEmptyPopupNote(callback: Any?) {
        writingFragment?.showPopupNoteContainer()
    }

    fun showOutlineEditDialog(
        outline: Any?, parentKey: String?, siblingIndex: Int?, asChild: Boolean,
        returnToTextReflow: Boolean, returnToSearchPage: Int?
    ) {
        showOutlineDialog(outline, (outline as? bookmark.Outline)?.name, writingFragment?.pdfView?.currentPage ?: 0, asChild, returnToTextReflow, null)
    }

    /** Asks for an outline title and adds it for the page. */
    fun showOutlineDialog(outline: Any?, defaultTitle: String?, pageIndex: Int, asChild: Boolean, reflow: Boolean, callback: Any?) {
        val input = android.widget.EditText(this)
        input.setText(defaultTitle ?: "")
        AlertDialog.Builder(this).setTitle(R.string.side_outline_add_title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                // An outline given is renamed (the side panel's edit); otherwise one is added.
                if (outline is bookmark.Outline) {
                    outline.update(outline.pageNumber, input.text.toString(), outline.link)
                    documentSession?.saveOutlines()
                } else {
                    documentSession?.addOutline(input.text.toString(), pageIndex)
                }
                onOutlineAdded()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The empty-area menu's form: without a long-pressed page there is nothing to add an outline to. */
    fun showOutlineDialog(outline: Any?, defaultTitle: String?, pageIndex: Int?, asChild: Boolean, reflow: Boolean, callback: Any?) {
        showOutlineDialog(outline, defaultTitle, pageIndex ?: return, asChild, reflow, callback)
    }

    /** The page side menu calls the outline dialog by this name, with the same arguments. */
    fun showPageSettings(outline: Any?, defaultTitle: String?, pageIndex: Int, asChild: Boolean, reflow: Boolean, callback: Any?) =
        showOutlineDialog(outline, defaultTitle, pageIndex, asChild, reflow, callback)

    fun showSelectionDialog(callback: Any?, title: String?) {
        (callback as? Runnable)?.run()
    }

    fun showRenameBookmarkDialog(matcher: Any?, name: String?) {
        val input = android.widget.EditText(this)
        input.setText(name ?: "")
        AlertDialog.Builder(this).setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> (matcher as? StringMatcher)?.matches(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun requestDocumentPassword(docKey: String?, password: String?, callback: ProcessingResultListener?) {
        callback?.onStart()
        callback?.onComplete()
    }

    fun showAddObjectPopup(rect: Rect, anchor: View?, animated: Boolean, onAdded: Any?, onText: Any?) {
        setPopupRect(rect)
        // The sticky note tool's tap: the new note's text, which [onAdded] places on the page.
        @Suppress("UNCHECKED_CAST")
        val place = onAdded as? (annotation.StickyNote?) -> Unit ?: return
        showStickynotePopup(rect, null, place) {}
    }

    /** The editor's movable popup, added over the editor the first time it is asked for. */
    val movablePopupContainer: com.belvirix.flexcilnote.ui.movablepopup.MovableContentPopupContainerLayout? by lazy {
        val root = rootContainer ?: return@lazy null
        (layoutInflater.inflate(R.layout.movable_popup_container_layout, root, false)
            as? com.belvirix.flexcilnote.ui.movablepopup.MovableContentPopupContainerLayout)?.also { root.addView(it) }
    }

    /**
     * A sticky note's properties by [rect] (global): the text of [note], or of a new note when
     * null. Applied text goes to [onUpdated] and closes the popup; a confirmed delete gives
     * [onDelete] the note's key. Compact screens show it sliding up, others as a movable popup.
     */
    fun showStickynotePopup(rect: Rect, note: annotation.StickyNote?, onUpdated: (annotation.StickyNote?) -> Unit, onDelete: (String?) -> Unit) {
        val layout = R.layout.movablepopup_stickynote_property_layout
        if (app.control.ViewMetrics.isCompactLayout()) {
            val slideUp = slideUpContainer ?: return
            val popup = slideUp.inflateContentView(layout)
                as? com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout ?: return
            popup.bindNote(note, note == null)
            popup.setActionListener(StickynotePropertyListener({ onUpdated(it); slideUp.hideAll() }, onDelete, this))
            slideUp.setSlideUpUIStatusListener(PopupAnimationListener(this, popup))
            slideUp.showContentDirect(popup, 0, false)
        } else {
            val container = movablePopupContainer ?: return
            val wrapper = container.findViewById<View>(R.id.id_movable_contents_wrapper)
                as? com.belvirix.flexcilnote.ui.movablepopup.MovableContentLayout ?: return
            val popup = layoutInflater.inflate(layout, wrapper, false)
                as? com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout ?: return
            popup.bindNote(note, note == null)
            popup.setActionListener(MovableContentPopupListener({ onUpdated(it); container.animatePopupVisibility(false) }, onDelete, this))
            wrapper.setContentLayout(popup)
            container.popupRef = java.lang.ref.WeakReference(popup)
            val anchor = Rect(rect).also { offsetRectForFragment(it) }
            container.contentOffset = android.graphics.PointF(anchor.left.toFloat(), anchor.bottom.toFloat())
            container.animatePopupVisibility(true)
        }
    }

    /** [showAddObjectPopup] under the name the fragment's add-object request uses. */
    fun showObjectAddPopup(rect: Rect, anchor: View?, animated: Boolean, onAdded: Any?, onText: Any?) =
        showAddObjectPopup(rect, anchor, animated, onAdded, onText)

    fun showPenEditMenu(index: Int, rect: Rect) {
        setPopupRect(rect)
        (writingFragment?.dataSource as? WritingViewHost)?.showPenEditor(index, rect)
    }

    fun showAnnotationHiddenMessage(show: Boolean) {
        if (show) Toast.makeText(this, R.string.msg_annotation_hidden, Toast.LENGTH_SHORT).show()
    }

    /** Told once the store opened for a locked option closes, so the option can follow a purchase. */
    private var unlockCallback: Any? = null

    /** Paid options stay locked: the store decides, nothing is unlocked here. */
    fun openPurchase(callback: Any? = null) {
        unlockCallback = callback
        app.purchase.store.StoreLauncher.openStore(this)
    }

    fun requestPremiumFeature(callback: Any?) = openPurchase(callback)
    fun requestPremiumUnlock(callback: Any?) = openPurchase(callback)
    fun showUnlockPopup(callback: Any?) = openPurchase(callback)

    /** The add-page flow's owner, told of the picked template and of the close. */
    interface AddPageHandler : app.pages.AddPageListener

    interface TemplateSaver {
        fun saveTemplate(fileKey: String, templateName: String)
    }

    companion object {
        /** The zoom factor of one zoom-in shortcut (zoom-out divides by it). */
        private const val KEY_ZOOM_STEP = 1.25f

        /** The sticker folder chosen last in the sticker panel. */
        @JvmStatic
        var stickerFolderIndex = 0

        @JvmStatic
        fun showProgress(activity: WritingViewActivity, titleRes: Int) {
            CoroutineScope(Dispatchers.Main).launch {
                activity.setProgressVisible(true)
                activity.processingProgressLayout?.setTitle(titleRes)
            }
        }

        @JvmStatic
        fun showSaveProgress(activity: WritingViewActivity, messageRes: Int) {
            activity.setProgressVisible(true)
            activity.processingProgressLayout?.setMessage(messageRes)
        }

        @JvmStatic
        fun showProgressMessage(activity: WritingViewActivity, messageRes: Int) = showSaveProgress(activity, messageRes)

        @JvmStatic
        fun showTitle(activity: WritingViewActivity, titleRes: Int) = showProgress(activity, titleRes)

        @JvmStatic
        fun postUiUpdate(activity: WritingViewActivity, titleRes: Int) = showProgress(activity, titleRes)

        @JvmStatic
        fun hideProgress(activity: WritingViewActivity) {
            CoroutineScope(Dispatchers.Main).launch { activity.setProgressVisible(false) }
        }

        @JvmStatic
        fun onPageUpdateFinished(activity: WritingViewActivity) {
            hideProgress(activity)
            refreshOnUi(activity)
        }

        /**
         * Ends a task that changed the document: hides its progress, redraws the pages on screen
         * and rebuilds the page index.
         */
        @JvmStatic
        fun refreshOnUi(activity: WritingViewActivity) {
            hideProgress(activity)
            activity.pageAnnotationManager.rebuildPageIndex()
            // An open annotation list reloads from the rebuilt index: its rows, or its empty view.
            activity.pageAnnotationManager.pageListener?.onCancel()
            activity.writingFragment?.pdfView?.refreshView()
            activity.writingFragment?.getPopupNotePdfView()?.refreshView()
        }

        @JvmStatic
        fun updateDocumentViews(activity: WritingViewActivity) = refreshOnUi(activity)

        @JvmStatic
        fun closePopupMenu(activity: WritingViewActivity) {
            activity.ballonPopupContainer?.hidePopup()
            activity.dimmedBg?.visibility = View.GONE
        }

        @JvmStatic
        fun startLaunchTask(activity: WritingViewActivity) {
            val actions = ArrayList(activity.pendingActions)
            activity.pendingActions.clear()
            actions.forEach { (it as? Runnable)?.run() }
        }

        @JvmStatic
        fun clearAllAnnotations(activity: WritingViewActivity) {
            activity.writingFragment?.clearAnnotationCaches()
            refreshOnUi(activity)
        }

        @JvmStatic
        fun adjustForKeyboard(activity: WritingViewActivity, keyboardHeight: Int) {
            activity.writingFragment?.setKeyboardOffset(keyboardHeight.toFloat())
        }

        @JvmStatic
        fun handleSaveToDownloadFailure(activity: WritingViewActivity) {
            hideProgress(activity)
            Toast.makeText(activity, R.string.msg_failed_save_to_download, Toast.LENGTH_SHORT).show()
        }


        /**
         * The side panel page menu's export row ([app.share.SideMenuPageActions.onClose]): the PDF
         * export options for page [pageIndex] alone; confirmed, [app.share.PageExportCallback]
         * writes it out and hands it to the share sheet.
         */
        @JvmStatic
        fun closePage(pageIndex: Int, activity: WritingViewActivity, pagePath: String?) {
            val fileKey = activity.writingFragment?.pdfView?.curFileItemKey ?: return
            val pageKey = activity.documentSession?.getPageKey(pageIndex) ?: return
            val container = activity.slideUpContainer ?: return
            val layout = container.inflateContentView(R.layout.pdf_export_opt) as? com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout ?: return
            layout.setSlideActionController(container)
            layout.setCompletionListener(app.share.PageExportCallback(layout, activity, fileKey, pageKey))
            container.showContentDirect(layout, 0, false)
        }

        /** Adds a page from the chosen template after selectedIndex. */
        @JvmStatic
        fun selectPageTemplate(
            activity: WritingViewActivity, fileKey: String, selectedIndex: Int, after: Boolean,
            onSelected: (String) -> Unit, onDone: () -> Unit
        ) {
            val name = com.belvirix.flexcilnote.ui.publicdata.TemplateDataController.getRecentItem()?.fileName
            if (name != null) onSelected(name)
            onDone()
        }

        /** A sticker pack or the page grid's photo row wants images: the gallery picker hands them to [listener]. */
        @JvmStatic
        fun applyImageProviderListener(activity: WritingViewActivity, listener: app.belradex.ImageProviderListener) {
            activity.showAddImageMenu(object : com.belvirix.flexcilnote.ui.template.TemplateCustomLayout.ListListener,
                app.fileimport.FileImportCallback by listener {}, true)
        }
    }
}
