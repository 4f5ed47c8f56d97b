package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import app.document.core.BitmapCache
import app.document.core.DocumentManager
import app.document.core.TextCallback
import app.ui.actions.FloatingToolContainerListener
import pdf.gesture.GestureListener
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.control.ViewMetrics
import pagelist.PageListListener
import app.writing.callbacks.PageRotateRunnable
import app.pagestore.PageCacheManager
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import pdfview.PdfView
import writing.pen.PenManager
import popupmenu.PopupMenuController
import recorder.RecorderListener
import app.settings.ConfigManager
import app.belradex.SideMode
import geometry.FileStorage
import app.dispatch.TaskRunnable
import toolstate.ToolStateController
import writingevents.ToolChangeListener
import writingevents.ToolPanel
import writingevents.WritingEventListener
import writinghelpers.PageScroller
import writinghelpers.ToolPopupController
import app.writing.listeners.ViewPostInvoker

class WritingFragment : Fragment(),
    WritingEventListener,
    ToolPanel.Listener,
    GestureConnectorView.ScrollListener,
    GestureConnectorView.ScaleListener,
    GestureConnectorView.TapListener,
    GestureListener,
    PopupMenuController.Listener,
    RecorderListener,
    ToolChangeListener,
    PdfView.PageListener,
    PageListListener,
    PageScroller {
    var toolButtonList: ToolButtonListView? = null
    var dragStarted = false
    var zoomScale: Float = 1.0f
    lateinit var lastTouchPoint: PointF
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    val floatingToolDragListener = FloatingToolDragListener()
    var drawingSurface: HenaDrawingSurfaceView? = null
    var handlerThread: HandlerThread? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    var pdfView: AnnotationPDFView? = null

    var active = false

    var dataSource: ToolPopupController? = null

    var toolStateController: ToolStateController? = null

    var contentView: View? = null

    var gestureListener: GestureListener? = null

    var floatingToolContainer: FloatingToolContainer? = null

    override fun checkWritingActivity() {
        val activity = requireActivity()
        if (activity is WritingViewActivity) {
            val writingActivity = activity
        }
    }

    fun refreshToolbarRect(view: View?, fromEraser: Boolean) {
        // With all annotations hidden, the view goes full screen and no tool or popup change is
        // made.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        if (fromEraser) {
            if (view != null) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                val callback1 = dataSource
                if (callback1 != null) {
                    callback1.showSearchPopup(rect)
                }
            }
        } else if (view == null || !PenManager.isEraserMode()) {
            PenManager.selectEraserTool()
        } else {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            val callback1 = dataSource
            if (callback1 != null) {
                callback1.showSearchPopup(rect)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun refreshLaserToolRect(view: View?, fromLaser: Boolean) {
        if (fromLaser) {
            if (view != null) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                val callback1 = dataSource
                if (callback1 != null) {
                    callback1.showLinkPopup(rect)
                }
            }
        } else if (view == null || !PenManager.isLaserMode()) {
            drawingSurface?.clearCanvas("changeLaserMode")
            PenManager.selectLaserTool(true)
        } else {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            val callback1 = dataSource
            if (callback1 != null) {
                callback1.showLinkPopup(rect)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    inner class PdfViewListener : AnnotationPDFView.LayoutListener {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    fun openPagePopupNote(documentPageIndex: Int) {
        // In compact layout the side area would overlap the popup note, so it is closed, except in
        // PDF search or sticker pack mode, where it switches to PDF info instead.
        if (ViewMetrics.isCompactLayout) {
            (this.activity as? WritingViewActivity)?.let { activity ->
                if (activity.findViewById<View>(R.id.id_writing_side_container) is SideContainerLayout && activity.isSideContainerReady) {
                    var shouldCloseBelraDex = true
                    if (activity.sideContainer?.isPdfSearchMode == true) {
                        shouldCloseBelraDex = false
                    } else if (activity.sideContainer?.mode == SideMode.STICKERPACK) {
                        shouldCloseBelraDex = false
                    }
                    if (shouldCloseBelraDex) {
                        activity.closeBelraDex(false)
                    } else {
                        activity.sideContainer?.setMode(SideMode.PDF_INFO, true)
                    }
                }
            }
        }
        val curDocKey = this.pdfView?.getCurDocumentKey() ?: return
        // Read before the container is shown, so the split state is the one the container had on
        // entry.
        val sameDoc = this.popupNoteContainer?.getSplitPopupMode() ?: false
        val fileItem = DocumentManager.getFileItem(curDocKey)
        // The file item is loaded before the container is shown so showPopupNote works on loaded
        // content.
        if (fileItem != null && !fileItem.isLoaded()) {
            fileItem.load()
        }
        showPopupNoteContainer()
        // Same document already open: show only if hidden, then jump to the page without the
        // delay.
        if (this.popupNoteContainer?.getCurrentDocKey() == curDocKey) {
            if (!isPopupNoteVisible()) {
                this.popupNoteContainer?.showPopupNote(documentPageIndex, curDocKey)
            }
            this.getPopupNotePdfView()?.goToPage(documentPageIndex, false)
        } else {
            // A popup note for another document is opened in a coroutine on the main thread; the
            // 500 ms delay gives showPopupNote time to load before the page jump.
            CoroutineScope(Dispatchers.Main).launch {
                popupNoteContainer?.showPopupNote(documentPageIndex, curDocKey)
                if (sameDoc) {
                    toggleSplitPopup(ConfigManager.toolSettings.toolType.ordinal, true, true)
                }
                delay(500L)
                getPopupNotePdfView()?.goToPage(documentPageIndex, false)
            }
        }
    }

    fun updatePageRotation(docKey: String, pageIndexs: ArrayList<Int>, pageKeys: ArrayList<String>, angle: Float, onBackground: Boolean, onPageRotateCompletion: () -> Unit) {
        val pdfView = this.pdfView ?: return
        val combined = ViewPostInvoker(this, onPageRotateCompletion)
        // Rotation is not re-entrant: a call made while isRotating is set returns at once and
        // onPageRotateCompletion never runs for it.
        if (pdfView.isRotating) {
            return
        }
        // Set before any page is touched so an overlapping call sees it and backs out.
        pdfView.isRotating = true
        for (index in pageIndexs) {
            val page = pdfView.getPageModel(index) ?: continue
            val pageSize = pdfView.getPageSize(index)
            val oldRect = pdfView.getPageScreenRect(index)
            val customRect = RectF(0.0f, 0.0f, pageSize.width, pageSize.height)
            // Scale factor that maps the page to a width of 1. For a 600 x 800 page, zoom is 1/600
            // and the normalized rect is 0,0 to 1.0,1.333.
            val zoom = 1 / pageSize.width
            // normalize the page rect by the page width
            val left = customRect.left * zoom
            val top = customRect.top * zoom
            val width = customRect.width() * zoom
            val height = customRect.height() * zoom
            val pdfPageRect = RectF(left, top, width + left, height + top)
            val objects = Collections.synchronizedSet(LinkedHashSet<Float>())
            // Runs the suspend rotateObjects synchronously, so each page's objects are rotated
            // before its renderer is invalidated and the objects are saved; the calling thread
            // blocks until it finishes.
            runBlocking {
                page.rotateObjects(objects, pdfPageRect, pageSize, angle)
            }
            page.getRenderer().invalidate()
            page.saveObjects(objects, true, false)
        }

        val item = CacheRegistry.findFileItem(docKey)
        if (item != null) {
            // The session and page list for this document are rebuilt from storage after the page
            // objects are saved, so later key lookups see the rotated state.
            val session = PdfDocumentSession(item)
            CacheRegistry.pdfSessions[docKey] = session
            // With no document directory, an empty path is passed to loadPages; a null result
            // leaves the cached page list unchanged.
            val dir = item.getDocument()?.getDocDir() ?: ""
            val list = DocumentPage.PageStore.loadPages(dir)
            if (list != null) {
                CacheRegistry.pageLists[docKey] = list
            }
        }
        // pageKeys is walked on its own, apart from pageIndexs; each key gets the angle added and
        // its cached bitmaps dropped.
        for (key in pageKeys) {
            val pg = pdfView.getDocumentSession()?.getPageByKey(key)
            pg?.addRotation(angle)

            val bitmapMap = BitmapCache.cacheMap
            // Removal from the cache map and eviction are done under the map's lock so no other
            // user of cacheMap sees one without the other.
            synchronized(bitmapMap) {
                bitmapMap[docKey]?.pages?.remove(key)
                BitmapCache.evictPage(docKey, key)
            }
            val userCachePath = StoragePaths.userCachePath
            // Builds "<userCachePath>/Documents/<docKey>"; keys whose document folder is missing
            // are skipped after their cache entries are already gone.
            val path = String.format("%s/%s", String.format("%s/%s", userCachePath, "Documents"), docKey)
            if (!File(path).exists()) {
                continue
            }
            try {
                // The stored bitmap file for a page is "<key>_a" inside that folder.
                val resolvedPath = FileStorage.resolvePath(path, "${key}_a")
                val bmp = if (File(resolvedPath).exists()) {
                    FileStorage.normalizeBitmap(BitmapFactory.decodeFile(resolvedPath))
                } else {
                    null
                }
                if (bmp != null) {
                    var bmpa = bmp
                    // A zero angle writes the bitmap back unchanged.
                    if (angle != 0.0f) {
                        bmpa = BitmapCache.scaleBitmap(bmp, angle)
                    }
                    // Written as PNG; the quality value 90 has no effect for PNG, which is
                    // lossless.
                    FileStorage.saveBitmap(bmpa, resolvedPath, Bitmap.CompressFormat.PNG, 90)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Screen caches are rebuilt only after every page's objects and bitmaps are updated, so
        // they pick up the rotated content.
        for (pageIndex2 in pageIndexs) {
            pdfView.makeScreenCache(pageIndex2, false, false, "onUpdateRotatePageCache")
        }
        pdfView.invalidatePages(true)
        // Completion runs on the main thread either way; the background path goes through
        // PageRotateRunnable with a main-looper handler, the other posts onto the view.
        if (onBackground) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(PageRotateRunnable(pdfView, combined, pageIndexs, handler))
        } else {
            pdfView.post(TaskRunnable(pdfView, 12, combined))
        }
    }

    override fun isAtEdge(pt: PointF): Boolean {
        // The point is made relative to the last touch before the edge check; lastTouchPoint must
        // be set before this is called.
        val point = PointF(
            pt.x - this.lastTouchPoint.x,
            pt.y - this.lastTouchPoint.y
        )
        return this.gestureListener?.isAtEdge(point) ?: false
    }

    fun setupWritingView() {
        val writingFragment = this
        // Returns quietly when the fragment is not attached to a context.
        try {
            writingFragment.requireContext()
        } catch (e: Exception) {
            return
        }
        val listener = object {}
        writingFragment.setupToolbarListeners()
        if (writingFragment.active && writingFragment.context != null) {
            val t3 = floatingToolContainer
            if (t3 != null) {
                PenManager.addViewListener(t3, FloatingToolContainerListener(t3))
            }
        }
        ensureFileIoThread()
        // Registers this fragment as the page scroller only if none is set, so an existing one is
        // kept.
        if (getActivityDataHolder()?.pageScroller == null) {
            getActivityDataHolder()?.pageScroller = this
        }
        val pdfViewMain = writingFragment.pdfView
        val strCurDocumentKey = pdfViewMain?.getCurDocumentKey()
        val pdfItem = writingFragment.pdfView?.getPdfDocumentItem()
        // The document is reopened when it is dirty or has no pages, as well as when the key or
        // its cache is missing.
        val isDocumentReady = pdfItem?.dirty == true || (writingFragment.pdfView?.getPdfDocumentItem()?.pageCount ?: 0) <= 0
        if (strCurDocumentKey == null || PageCacheManager.getDocumentCache(strCurDocumentKey) == null || isDocumentReady) {
            writingFragment.openDocumentByKey(strCurDocumentKey, null, null, false)
        }
        val pdfPopupNote = writingFragment.getPopupNotePdfView()
        val noteDocKey = pdfPopupNote?.getCurDocumentKey()
        val noteItem = pdfPopupNote?.getPdfDocumentItem()
        val isNoteReady = noteItem?.dirty == true || (pdfPopupNote?.getPageCounts() ?: 0) <= 0
        if ((noteDocKey == null || PageCacheManager.getDocumentCache(noteDocKey) == null || isNoteReady) && pdfPopupNote != null) {
            // Without a session file item the rest of setup is skipped.
            val fileItem = pdfPopupNote.getDocumentSession()?.fileItem ?: return
            pdfPopupNote.setFileItem(fileItem)
        }
    }
}
