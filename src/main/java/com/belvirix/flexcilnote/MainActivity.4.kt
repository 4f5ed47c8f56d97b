package com.belvirix.flexcilnote

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.SizeF
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SearchFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SearchOptionBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.ui.sync.SyncProcessingProgressLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.control.DrawingResources
import app.control.FileUtils
import app.control.ViewMetrics
import java.lang.ref.WeakReference
import brivotec.ActivityCallbacks
import app.mainui.CreateNoteTask
import app.mainui.LifecycleLogObserver
import app.cloudsync.WritingHost
import app.listeners3.EventListener
import app.listener.SearchState
import app.listener.SectionRefreshListener
import app.listener.SlideStatusListener
import app.fileimport.GalleryPicker
import app.purchase.store.StoreLauncher
import app.document.core.DocumentManager
import app.callback.BaseFileFragment
import app.callback.FileFragmentLifecycle
import app.documents.DocumentsFragment
import app.drawing2.PageRect
import geometry.BitmapDecoder
import filestore.FileItemStore
import processing.PdfTask
import results.ActivityResultListener
import services.ServiceChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

class MainActivity : AppCompatActivity(), WritingHost, EventListener, ServiceChecker.ActionListener, ActivityCallbacks {

    var fabMenu: FabMenuLayout? = null
    var ballonPopup: BallonPopupContainer? = null
    var slideUpContainer: SlideUpContainerLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null
    var addFab: FloatingActionButton? = null

    var actionButton: Button? = null
    var backButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var menuButton: ImageButton? = null
    var rootView: View? = null
    var logoImage: ImageView? = null

    var isBackLocked = false

    var syncProgressLayout: SyncProcessingProgressLayout? = null

    var activityResultListener: ActivityResultListener? = null
    var hasPendingRefresh = false

    var searchDocumentLayout: SearchDocumentLayout? = null

    var sideMenuLayout: SideMenuLayout? = null
    var fragmentCache: SparseArray<BaseFileFragment>? = null
    var isSearchShown = false
    var currentFragment: BaseFileFragment? = null
    var activityResultHandler: GalleryPicker? = null

    val navigationState = LifecycleLogObserver()
    val uiStateObserver = UiStateObserver()
    val lastSyncTime: Long

    /**
     * Every fragment lifecycle change refreshes the toolbar. Only start also refreshes the
     * navigation UI.
     */
    inner class FragmentCallbacks : FileFragmentLifecycle {

        override fun stop() {

            updateToolbarForMode()
        }

        override fun reset() {

            updateToolbarForMode()
        }

        override fun start() {

            updateToolbarForMode()
            updateNavigationUi()
        }
    }

    interface SimpleCallback {
        fun onComplete()

        fun onCancel()
    }

    /**
     * The processor is passed as a WeakReference, so holding it here does not keep it alive.
     */
    interface PdfProcessorCallback {
        fun onStart()

        fun isReady(): Boolean

        fun onFinish()

        fun onResult(key: String, value: String)

        fun onStatusChanged(status: PdfTask.Status)

        fun setPdfProcessor(processor: WeakReference<PdfProcessor>?)
    }

    fun showMoveFileLayout(moveFileSrcInfo: SearchState) {
        // Returns silently when the inflated slide-up view is not a MoveFileItemLayout. The same
        // rule applies to the other show methods.
        val view = getSlideUpView(R.layout.move_fileitem_layout) as? MoveFileItemLayout ?: return
        view.setMoveFileItemSrcInfo(moveFileSrcInfo)
        view.reloadItems()
        view.setSlideActionController(slideUpContainer)
        slideUpContainer?.setContentContainerBackgroundResource(R.color.colorTransparent)
        slideUpContainer?.setSlideUpUIStatusListener(object : SlideStatusListener {
            override fun onShowStarted() {
                // The dim fades in and out over the same 300 ms on show and hide.
                showDimmedBackground(R.color.color_dimmed_layout_bg, 300L)
            }

            override fun onHideStarted() {
                fadeOutDimmedBackground(300L)
            }

            override fun onHidden() {
            }

            override fun onShown() {
            }

            override fun onDragged() {
            }
        })
        showSlideUpView(view, false)
    }

    override fun requestRetry_services(code: Int) {
        requestRetry_internal()
    }

    fun showNoteEditLayout(docKey: String?, initialShow: Boolean) {
        val view = getSlideUpView(R.layout.filem_edit_note_layout) as? NoteEditLayout ?: return
        // The cover section is shown 100 ms after the template tab is selected, so it runs after
        // the tab switch has been handled.
        if (initialShow) {
            view.selectTemplateTab()
            view.postDelayed({ view.showCoverSection() }, 100)
        }
        view.loadNote(docKey)
        view.setSlideController(slideUpContainer, false)
        view.setModalPopupLayout(modalPopupContainer)
        view.setActionListener(object : NoteEditLayout.ActionListener {

            override fun onCancel() {}

            override fun onOpenStore() {
                StoreLauncher.openStore(this@MainActivity, "Template", true)
            }

            override fun onDone(name: String) {

                if (isFabMenuExpanded()) {
                    collapseFabMenu(false)
                }

                val newCover = view.getSelectedCover()
                val newTemplate = view.getSelectedTemplate()
                if (view.editDocumentKey == null) // 신규편집
                {
                    showProgressMessage(R.string.progressing_msg_create_notedoc, null)
                    // Posting to the decor view defers note creation to a later main-loop pass,
                    // after the progress message has been requested.
                    window.decorView.post(CreateNoteTask(newCover, newTemplate, this@MainActivity, name, view))
                } else {// 수정편집
                    val documentsFragment = currentFragment as? DocumentsFragment
                    // Edits only apply while the current fragment is a DocumentsFragment and
                    // docKey is known. Otherwise onDone does nothing for an existing note.
                    if (documentsFragment != null && docKey != null) {
                        val fileItem = DocumentManager.findFileItem(docKey, true)
                        val documentInfo = fileItem?.getDocument()
                        if (fileItem != null && documentInfo != null) {
                            var needRefresh = false
                            var needCoverReload = false
                            var needThumbReload = false

                            if (fileItem.isNote() || fileItem.isPlanner()) {
                                var coverThumbnail: Bitmap? = null
                                if (newCover != null) {
                                    val res = newCover.getThumbnailRes()
                                    coverThumbnail = DrawingResources.loadBitmap(applicationContext, res)
                                }

                                if (newTemplate != null) {
                                    val templateRelativePath = newTemplate.getTemplateRelativePath()
                                    val fileName = newTemplate.getFileName()
                                    val srcTemplateFile = DrawingResources.getTemplateFile(this@MainActivity, templateRelativePath + fileName, newTemplate.getFileName())
                                    val path = srcTemplateFile.getPath()
                                    val pageSize = run {
                                        // 768 x 1024 is the fallback page size. It is kept when
                                        // the template PDF can't be opened or page 0 reports no
                                        // size. Any exception inside, including a null path, ends
                                        // in this default.
                                        var size = PageRect(0f, 0f, 768f, 1024f)
                                        try {
                                            val pdfDocument = PdfDocument(path!!, "")
                                            val tempSize = pdfDocument.getPageSize(0)
                                            if (tempSize != null) {
                                                val w = tempSize.getWidth()
                                                val h = tempSize.getHeight()
                                                size = PageRect(0f, 0f, w, h)
                                            }
                                            try {
                                                pdfDocument.close()
                                            } catch (e: java.lang.Exception) {
                                                // Handle exception silently
                                            }
                                        } catch (exception2: java.lang.Exception) {
                                            // Handle exception silently
                                        }
                                        size
                                    }
                                    // Either the template replaces every page, or it is applied
                                    // once using the document key.
                                    if (view.getApplyPageAll()) {
                                        DocumentPage.applyTemplateToAllPages(documentInfo, pageSize, ReplaceAllPagesAction(documentInfo, newTemplate))
                                    } else {
                                        DocumentPage.applyTemplate(documentInfo, documentInfo.getDocKey(), pageSize)
                                    }
                                    val toFilePath = fileItem.getDocumentName()
                                    if (toFilePath != null) {
                                        FileUtils.copyFile(path!!, toFilePath, "showNoteEditUI", true)
                                    }
                                    // A template change always forces both the cover and the page
                                    // thumbnails to be regenerated.
                                    needCoverReload = true
                                    needThumbReload = true
                                }

                                DocumentManager.renameFile(docKey, name)
                                documentsFragment.updateItemView(DocumentsFragment.UPDATE_ALL, true)
                                updateToolbarForMode()

                                sideMenuLayout?.let { menu ->
                                    menu.recentListLayout?.reloadRecents()
                                    menu.favoriteListLayout?.reloadFavorites()
                                }

                                // The thumbnail refresh runs before the cover is handled, so it
                                // only reflects the template change and not the cover flag.
                                if (needThumbReload) DocumentManager.refreshDocument(documentInfo.getDocKey())
                                if (newCover != null) {
                                    val newUseCover = newCover.getUseCover()
                                    // A change to the use-cover flag alone is enough to force a
                                    // cover reload, even when the template is unchanged.
                                    if (newUseCover != documentInfo.isUseCover()) {
                                        needCoverReload = true
                                        documentInfo.setUseCover(newUseCover, true)
                                    }
                                }

                                // A bitmap is written only when the new cover is in use and its
                                // thumbnail loaded. It goes as a quality-100 JPEG to "thumbnail"
                                // in the document directory. In every other case the cover is only
                                // regenerated if a reload was flagged above.
                                if (coverThumbnail != null && newCover != null && newCover.getUseCover()) {
                                    val path = BitmapDecoder.joinPath(documentInfo.getDocumentDir(), "thumbnail")
                                    BitmapDecoder.saveBitmap(coverThumbnail, path, Bitmap.CompressFormat.JPEG, 100)
                                    val documentKey = documentInfo.getDocKey()
                                    FileItemStore.findDocumentItem(documentKey)?.updateModifiedDate()
                                    needRefresh = true
                                } else {
                                    if (needCoverReload) DocumentManager.generateCoverThumbnail(documentInfo.getDocKey())
                                    // A refresh is needed exactly when the cover had to be
                                    // reloaded.
                                    needRefresh = needCoverReload
                                }
                            } else {
                                DocumentManager.renameFile(docKey, name)
                                documentsFragment.updateItemView(DocumentsFragment.UPDATE_ALL, true)
                                updateToolbarForMode()
                            }
                            if (needRefresh) {
                                // Launched on the main dispatcher, the toolbar update runs after
                                // the current callback returns rather than inside it.
                                CoroutineScope(Dispatchers.Main).launch {
                                    updateToolbarForMode()
                                }
                            }
                        }
                    }
                }
            }

            override fun onPickImage(listener: TemplateCustomLayout.AddAction) {
                // A single GalleryPicker is created on first use. Later picks only swap its result
                // listener.
                activityResultHandler = activityResultHandler?.also {
                    it.resultListener = listener
                } ?: GalleryPicker(this@MainActivity, listener)
                activityResultHandler?.launch(false)
            }

            override fun onShowPopup(listener: TemplateCustomLayout.EditAction) {
                showPopup(listener, false)
            }

            // Returns false when no option popup is shown. The popup only appears for an existing
            // note whose selected template name differs from the initial one.
            override fun onShowEditOption(): Boolean {
                val selectedTemplate = view.getSelectedTemplate()
                if (selectedTemplate == null) return false

                if (view.editDocumentKey == null) return false

                // Only offer the option popup when the template was changed on an existing note
                val applyPageAll =
                    view.isTemplateModified && view.initialTemplateName != view.currentTemplateName

                if (!applyPageAll)
                    return false

                val editOptionLayout =
                    getModalPopupView(R.layout.filem_edit_note_option_layout) as? NoteEditOptionLayout
                        ?: return false

                editOptionLayout.setPageEdit(false)
                if (docKey != null) {
                    val fileItem = DocumentManager.findFileItem(docKey, true)
                    val documentInfo = fileItem?.getDocument()
                    if (documentInfo != null) editOptionLayout.setSrcImage(documentInfo.getPdfDocDir())
                }

                val templateName = selectedTemplate.getFileName()
                if (templateName != null) editOptionLayout.setDstImage(templateName)

                editOptionLayout.invalidate()

                val optionListener: NoteEditOptionLayout.ActionListener = NoteEditOptionListener(
                    this@MainActivity,
                    view
                )
                editOptionLayout.setActionListener(optionListener)
                showModalPopup(editOptionLayout, DrawingResources.smallPopupSize)
                return true
            }

            override fun onDoneButtonDisabled(flag: Boolean) {

                slideUpContainer?.setDoneBtnDisable(flag)
            }

            override fun onRequestSectionRefresh(resultListener: SectionRefreshListener) {
                // Posted, so the result may arrive after the activity started finishing. In that
                // case failure is reported instead of refreshing.
                window.decorView.post {
                    if (isFinishing) resultListener.onSectionFailed(true)
                    else resultListener.refreshSection()
                }
            }
        })

        view.setupCoverSection()

        // The premium section is loaded only once store categories are available. Otherwise it is
        // left unloaded.
        if (StoreLauncher.categoryMap.isNotEmpty()) {
            view.loadPremiumSection()
        }

        // Back presses go to the edit view first, so it can intercept them before the slide-up
        // closes.
        slideUpContainer?.setOnInterceptBackPressListener(view)
        showSlideUpView(view, true)
    }

    fun showBallonPopup(rcPos: Rect, ballonSize: SizeF, viewGroup: LinearLayout) {
        val container = ballonPopup ?: return
        container.show(rcPos, viewGroup, ballonSize, false)
    }

    fun showSearchDocumentLayout() {
        val searchLayout =
            getSlideUpView(R.layout.filem_search_layout) as? SearchDocumentLayout
        // The field is overwritten even when the cast fails, so a stale search layout is never
        // kept. The early return then guarantees the non-null assertion at the end holds.
        searchDocumentLayout = searchLayout
        if (searchLayout == null) return
        searchLayout.setActionListener(object : SearchDocumentLayout.SearchActionListener {

            override fun onClose() {
                val searchDocumentLayout = searchDocumentLayout
                // The window token is null once the view is detached. In that case hiding the
                // keyboard is skipped and only the dismiss runs.
                val windowToken = searchDocumentLayout?.windowToken
                if (windowToken != null) {
                    // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
                    val systemService = getSystemService("input_method") as InputMethodManager
                    systemService.hideSoftInputFromWindow(windowToken, 0)
                }
                slideUpContainer?.dismiss(null)
            }

            override fun onSearchCleared() {
            }

            override fun onFilterClick(button: Button?) {
                val rect = Rect()
                button?.getGlobalVisibleRect(rect)
                // getGlobalVisibleRect is in screen coordinates. Subtracting the status bar height
                // moves it into content coordinates. For example, a button top of 150 with a
                // 24-pixel status bar becomes 126. With a null button the rect stays empty and
                // only shifts up.
                rect.offset(0, -ViewMetrics.statusBarHeight)
                // Falls back to a 0 x 0 balloon when resources is null.
                var ballonPopupSize = SizeF(
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width)
                        ?: 0f,
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height)
                        ?: 0f
                )
                var searchBallonLayout =
                    getBallonPopupView(R.layout.ballon_filem_search_filter_layout)
                        as? SearchFilterBallonLayout
                searchBallonLayout?.setListener(SearchDocumentUpdater(this@MainActivity))
                searchBallonLayout?.let { showBallonPopup(rect, ballonPopupSize, it) }
            }

            override fun onOptionClick(button: Button?) {
                val rect = Rect()
                button?.getGlobalVisibleRect(rect)
                // Same screen-to-content shift as for the filter button.
                rect.offset(0, -ViewMetrics.statusBarHeight)
                var ballonPopupSize = SizeF(
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width)
                        ?: 0f,
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height)
                        ?: 0f
                )
                var searchBallonLayout =
                    getBallonPopupView(
                        R.layout.ballon_filem_search_option_layout
                    )
                        as? SearchOptionBallonLayout
                searchBallonLayout?.setListener(SearchDocumentCloser(this@MainActivity))
                searchBallonLayout?.let { showBallonPopup(rect, ballonPopupSize, it) }
            }
        })
        showSlideUpView(searchDocumentLayout!!, false)
    }

    // Animates the width of targetView from startWidth to endWidth.
    class WidthAnimation : Animation() {
        var startWidth = 0
        var endWidth = 0
        var widthDelta = 0
        var targetView: LinearLayout? = null

        override fun applyTransformation(
            interpolatedTime: Float,
            transformation: Transformation?
        ) {
            // Linear in interpolatedTime. For example, with startWidth 200 and endWidth 500,
            // widthDelta is 300, and at interpolatedTime 0.5 the width becomes 200 + 150 = 350.
            val newWidth =
                startWidth + (widthDelta.toFloat() * interpolatedTime).toInt()
            targetView?.let {
                // Writing to layoutParams.width needs targetView to already have layout params.
                // Otherwise this throws.
                targetView!!.layoutParams.width = newWidth
                targetView!!.requestLayout()
            }
        }

        public override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }

        override fun initialize(
            widthFrom: Int,
            heightFrom: Int,
            widthTo: Int,
            heightTo: Int
        ) {
            super.initialize(widthFrom, heightFrom, widthTo, heightTo)
            // widthDelta is fixed here, when the animation is initialized, so startWidth and
            // endWidth must be set before the animation starts. A later change to endWidth is not
            // picked up.
            widthDelta = endWidth - startWidth
        }
    }
}
