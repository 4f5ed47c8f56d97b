/*
 * Runs rendering, thumbnail, screen cache, text layout analysis and search work for a PdfView on
 * the given looper. Each job is a Task carried in a Message's obj. handleMessage drops everything
 * once quitting is set, retries every Task while the document is locked, then dispatches by task
 * class. A task whose page is in runningPages, or that runs into an active search, is copied and
 * retried after 50 or 100 ms rather than blocking. runningPages, analysisPages, processing and
 * FileHelper.isSearching keep renders, analyses and searches on one page apart, and results reach
 * the view through pdfView.post or are recycled once the handler is detached.
 */
package app.pdf.decode

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.ArrayMap
import android.util.ArraySet
import android.util.Log
import android.util.Size
import android.util.SizeF
import model.result.PdfPageLayoutExtractor
import errors.ExceptionInfo
import app.pdf.search.ActionListener
import pdfsearch.SearchListener
import rendering.RenderPart
import screen.ScreenCache
import app.pdf.session.FileHelper
import pdfview.PdfView

class PdfTaskHandler(looper: Looper, val pdfView : PdfView) : Handler(looper) {
    // type is also the Message.what used when the task is queued again
    open class Task(val type: Int) {
        /**
         * The base version returns the same instance, while each subclass builds a new one with
         * the same fields; requeueMessage uses the result as the task it dispatches again.
         */
        open fun copy2() : Task {
            return this
        }
    }

    /**
     * bounds picks out part of the page as fractions of its size, and width and height give the
     * output bitmap size before rounding; revision is only carried through to the RenderPart.
     */
    inner class RenderingTask(
        val width: Float,
        val height: Float,
        val bounds: RectF,
        val pageIndex: Int,
        val revision: Int,
        val fullRender: Boolean
    ) : Task(1) {
        override fun copy2() : Task {
            return RenderingTask(width, height, bounds, pageIndex, revision, fullRender)
        }
    }

    /**
     * Has the same fields as RenderingTask, but renderThumb handles it and its result goes to
     * pdfView.addRenderPart on this handler's thread instead of being posted.
     */
    inner class RenderingThumbTask(
        val width: Float,
        val height: Float,
        val bounds: RectF,
        val pageIndex: Int,
        val revision: Int,
        val fullRender: Boolean
    ) : Task(3) {
        override fun copy2() : Task {
            return RenderingThumbTask(width, height, bounds, pageIndex, revision, fullRender)
        }
    }

    interface RenderCallback {
        fun onRendered(bitmap: Bitmap)
    }

    /**
     * Nothing is drawn for this task: the thumbnail comes from pdfDocumentItem, and callback runs
     * on this handler's thread.
     */
    inner class RenderingThumbForViewTask(val pageIndex : Int, val callback: RenderCallback?) : Task(7) {
        override fun copy2() : Task {
            return RenderingThumbForViewTask(pageIndex, callback)
        }
    }

    inner class RenderScreenCacheTask( val scale : Float,
                                       val originPageSize : SizeF,
                                       val screenCachePos : PointF,
                                       val width: Float,
                                       val height: Float,
                                       val bounds: RectF,
                                       val pageIndex: Int,
                                       val fullRender: Boolean) : Task(6) {
        override fun copy2() : Task {
            return RenderScreenCacheTask(scale, originPageSize, screenCachePos, width, height, bounds, pageIndex, fullRender)
        }
    }

    /**
     * Covers one step of layout analysis, starting at lineIndex; a step that yields no page but a
     * higher nextLine queues another AnalysisTask from that line.
     */
    inner class AnalysisTask (val analyzer : PdfPageLayoutExtractor, val pageIndex : Int, val lineIndex : Int, val width : Float, val height : Float) : Task(2) {
        override fun copy2() : Task {
            return AnalysisTask(analyzer, pageIndex, lineIndex, width, height)
        }
    }

    inner class SearchingTask(val pageIndex : Int,
                              val searchingText: String, val listener : SearchListener?
                              ,  val completion : ActionListener?) : Task(5) {
        override fun copy2() : Task {
            return SearchingTask(pageIndex, searchingText, listener, completion)
        }
    }

    /**
     * Passed to every drawPage call as its fifth argument.
     */
    val defaultPage = -1
    /**
     * These are scratch objects for mapRectToBitmap, whose output in renderRect is read by the
     * drawPage call right after it, so they are shared by all three render methods on the handler
     * thread.
     */
    val tempRect = RectF()
    val renderRect = Rect()
    val matrix = Matrix()
    /**
     * Once this is set, handleMessage ignores every message and queueSearch sends nothing.
     */
    var quitting: Boolean = false
    /**
     * When this is false, finished bitmaps are recycled instead of handed to the view, and the
     * render methods return null instead of calling drawPage.
     */
    var attached: Boolean = false
    var screenCacheBitmap: Bitmap? = null
    /**
     * This is true while a render task runs; screen cache and search tasks are retried while it is
     * set.
     */
    var processing : Boolean = false
    var currentCacheTask : RenderScreenCacheTask? = null
    var busy : Boolean = false
    /**
     * Holds the pages whose analysis is queued or running; a search on one of them calls
     * waitForAnalysis and is retried.
     */
    val analysisPages = ArrayList<Int>()

    fun queueAnalysis(analyzer : PdfPageLayoutExtractor, pageIndex: Int, lineIndex: Int, size : SizeF) {
        Log.d("##T Pdfium Analysis", "##### AnalTask added : %d, line: %d".format(pageIndex, lineIndex))
        // The page is marked before its task is sent, so an analysis that ends at once still
        // takes it off and searches on it do not wait for good.
        if (!analysisPages.contains(pageIndex)) {
            analysisPages.add(pageIndex)
        }
        // The task goes to the back of the queue, so it runs after anything already queued; the
        // list entry is not duplicated, but a second task for the same page is still sent.
        sendMessage(obtainMessage(2, AnalysisTask(analyzer, pageIndex, lineIndex, size.width, size.height)))

    }

    fun queueSearch(pageIndex: Int, searchingText: String, listener : SearchListener?, completion : ActionListener?) {
        if (quitting) {
            Log.d("##T Pdfium Task", "addSearchText Task cancel in Quit")
            return
        }

        // Putting the search at the front of the queue lets it run ahead of waiting render and
        // analysis messages.
        sendMessageAtFrontOfQueue(obtainMessage(5, SearchingTask(pageIndex, searchingText, listener, completion)))
    }

    /**
     * Builds renderRect as the whole page in bitmap coordinates, so that the area under bounds
     * fills the bitmap. Example: a 1000×2000 bitmap with bounds (0.25, 0.5, 0.75, 1.0) is
     * translated by (-250, -1000) and then scaled by 2 on both axes, which gives a renderRect of
     * (-500, -2000, 1500, 2000).
     */
    fun mapRectToBitmap(width: Int, height: Int, bounds: RectF) {
        matrix.reset()
        matrix.postTranslate(-bounds.left * width, -bounds.top * height)
        matrix.postScale(1.0f / bounds.width(), 1.0f / bounds.height())
        tempRect.set(0f, 0f, width.toFloat(), height.toFloat())
        matrix.mapRect(tempRect)
        tempRect.round(renderRect)
    }

    fun removeAnalysisPage(pageIndex: Int) {
        Log.d("##T Pdfium Analysis", "analysis complete Page: %d".format(pageIndex))
        // Because the argument is an Int element of an ArrayList<Int>, this removes the page
        // number itself, not a position; since queueAnalysis never adds a page twice, one call
        // clears it.
        analysisPages.remove(pageIndex)
    }

    /**
     * Each task marks its page here before working and clears it afterwards; a task that finds its
     * page already here is retried later.
     */
    val runningPages = ArraySet<Int>()

    val taskMap = ArrayMap<Any, Any>()

    /** Rendering is held while the view's pane animates its size (see PdfView.layoutAnimating). */
    val isPaused: Boolean get() = pdfView.layoutAnimating

    companion object {
        const val baseIndex = 0
    }

    fun clearRendering(pageIndex: Int) {
        runningPages.remove(pageIndex)
    }
    fun markRendering(pageIndex: Int) {
        runningPages.add(pageIndex)
    }
    fun isRendering(pageIndex: Int): Boolean {
        return runningPages.contains(pageIndex)
    }

    /**
     * The copy is posted as a Runnable on this handler, so it later calls handleMessage directly
     * on the same looper. The return value is false when obj is not a Task, and the caller then
     * goes on with the message.
     */
    fun requeueMessage(msg: Message, delayMillis: Long): Boolean {
        val task = msg.obj
        if (task is Task) {
            val copyTask = task.copy2()
            postDelayed({
                handleMessage(obtainMessage(copyTask.type, copyTask))
            }, delayMillis)
            return true
        }
        return false
    }

    override fun handleMessage(message: Message) {
        if (quitting) {
            Log.d("##T Pdfium Task", "will quit in handlemessage")
            return
        }
        // A locked document makes every Task wait in 100 ms steps; a message without a Task goes
        // on to the checks below and matches none of them.
        if (FileHelper.isDocLocked(pdfView.curDocumentKey)) {
            if (requeueMessage(message, 100))
                return
        }

        val task = message.obj

        if (task is RenderingTask) {
            try {
                val pageIndex = task.pageIndex
                // A page render waits in 50 ms steps while its page is marked or while a search is
                // running.
                if (!isRendering(pageIndex) && !FileHelper.isSearching) {
                    processing = true
                    busy = true
                    markRendering(pageIndex)
                    val renderPart = renderPage(task)
                    clearRendering(pageIndex)
                    busy = false
                    // A null result, for example from a zero size or a failed bitmap, sends
                    // nothing to the view; when the handler is detached, the new bitmap is
                    // recycled here.
                    if (renderPart != null) {
                        if (attached) {
                            pdfView.post { pdfView.onBitmapRendered(renderPart) }
                        } else
                            renderPart.bitmap!!.recycle()
                    }
                    processing = false
                } else
                    requeueMessage(message, 50)
            } catch (e: ExceptionInfo) {
                // The page mark and flags are reset, so later tasks for this page are not retried
                // for good after a failure.
                clearRendering(task.pageIndex)
                busy = false
                processing = false
                pdfView.post { pdfView.onPageError(e) }
            }
            return
        }
        if (task is RenderScreenCacheTask) {
            try {
                val pageIndex = task.pageIndex
                // Unlike the other render tasks, this one also waits while processing is set.
                if (!isRendering(pageIndex) && !FileHelper.isSearching && !processing) {
                    processing = true
                    busy = true
                    markRendering(pageIndex)
                    currentCacheTask = task
                    val screenCache = renderScreenCache(task)
                    clearRendering(pageIndex)
                    currentCacheTask = null
                    busy = false
                    if (screenCache != null) {
                        if (attached) {
                            pdfView.post { pdfView.onScreenCacheRendered(task, screenCache) }
                        } else
                            screenCache.recycle()
                    }
                    processing = false
                } else
                    requeueMessage(message, 50)
            } catch (e: ExceptionInfo) {
                pdfView.post { pdfView.onPageError(e) }
            }
            return
        }

        if (task is RenderingThumbTask) {
            try {
                val pageIndex = task.pageIndex
                if (!isRendering(pageIndex) && !FileHelper.isSearching) {
                    processing = true
                    busy = true
                    markRendering(pageIndex)
                    val renderPart = renderThumb(task)
                    clearRendering(pageIndex)
                    busy = false
                    if (renderPart != null) {
                        if (attached) {
                            // This is called straight from the handler thread, unlike the posted
                            // results of page and screen cache renders.
                            pdfView.addRenderPart(renderPart)
                        } else
                            renderPart.bitmap!!.recycle()
                    }
                    processing = false
                } else
                    requeueMessage(message, 50)
            } catch (e: ExceptionInfo) {
                pdfView.post { pdfView.onPageError(e) }
            }
            return
        }


        if (task is RenderingThumbForViewTask) {
            try {
                val pageIndex = task.pageIndex
                if (!isRendering(pageIndex) && !FileHelper.isSearching) {
                    processing = true
                    busy = true
                    markRendering(pageIndex)
                    val pageKey = pdfView.pdfDocumentItem?.getPageKey(pageIndex)
                    // When no page key is found, thumbnail stays null and the callback is not
                    // called.
                    val thumbnail = if (pageKey != null) {
                        pdfView.pdfDocumentItem?.getPageThumbnail(pageKey)
                    } else
                        null
                    clearRendering(pageIndex)
                    busy = false
                    if (thumbnail != null) {
                        if (attached) {
                            task.callback?.onRendered(thumbnail)
                        } else
                            thumbnail.recycle()
                    }
                    processing = false
                } else
                    requeueMessage(message, 50)
            } catch (e: ExceptionInfo) {
                // a failed view thumbnail is simply dropped
                clearRendering(task.pageIndex)
                busy = false
                processing = false
            }
            return
        }

        if (task is AnalysisTask) {
            val pageIndex = task.pageIndex
            val visiblePages = pdfView.isDisplayReady()
            // While the display is ready, a page that is no longer displayed is dropped and taken
            // off analysisPages, so searches on it stop waiting.
            if (visiblePages) {
                val pageIndexes = pdfView.displayPageIndexes
                if (!pageIndexes.contains(pageIndex)) {
                    analysisPages.remove(pageIndex)
                    Log.d("##T Pdfium Analysis", "##### SKIP Analysis Start  : %d".format(pageIndex))
                    return
                }
            }
            if (!isRendering(pageIndex) && !FileHelper.isSearching) {
                busy = true
                markRendering(pageIndex)
                val analysisResult = runAnalysis(task)
                clearRendering(pageIndex)
                busy = false
                if (attached) {
                    if (analysisResult.page != null) {
                        removeAnalysisPage(pageIndex)
                        pdfView.post { pdfView.onAnalysisResult(analysisResult) }
                    } else {
                        val nextLine = analysisResult.nextLine
                        if (nextLine > task.lineIndex) {
                            queueAnalysis(task.analyzer, pageIndex, nextLine, SizeF(task.width, task.height))
                            Log.d("##T Pdfium Analysis", "next Analysis page:%d, line: %d".format(pageIndex, analysisResult.nextLine))
                        } else {
                            removeAnalysisPage(pageIndex)
                        }

                    }

                } else {
                    Log.d("##T Pdfium Analysis", "not running".format())
                }
            } else
                requeueMessage(message, 100)

            return
        }

        if (task is SearchingTask) {
            val pageIndex = task.pageIndex
            val inAnalysis = analysisPages.contains(pageIndex)
            // A search waits in 100 ms steps while its page is being analysed or rendered, or
            // while processing is set; waitForAnalysis is called again on each retry while the
            // page is in analysis.
            if (inAnalysis || isRendering(pageIndex) || processing) {
                if (inAnalysis)
                    task.listener?.waitForAnalysis()
                requeueMessage(message, 100)
            } else {
                busy = true
                markRendering(pageIndex)
                runSearch(task)
                clearRendering(pageIndex)
                busy = false
            }
        }

    }

    fun runSearch(task: SearchingTask) {
        val rendererAndIndex = pdfView.pdfDocumentItem?.getRendererAndIndex(task.pageIndex)
        val searchingText = task.searchingText
        val listener = task.listener
        // When the page has no renderer, the listener gets an empty result list for the page and
        // the search is finished at once, with the global search flags reset.
        if (rendererAndIndex == null) {
            listener?.onSearchResults(searchingText, ArrayList(), task.pageIndex)
            task.completion?.onComplete()
            FileHelper.activeSearch = null
            FileHelper.isSearching = false
            return
        }
        val renderer = rendererAndIndex.first
        val rIndex = rendererAndIndex.second
        try {
            Log.d("##T Pdfium searching", "searching start - %d ".format(task.pageIndex))
            val delegate = PdfSearchDelegate(task.pageIndex, listener, task.completion)
            if (renderer != null) {
                // The delegate gets the page index, listener and completion; on this path the
                // global search flags are not touched here.
                renderer.search(rIndex, searchingText, delegate)
                return
            }
        } catch (e: IllegalArgumentException) {
            // When the search throws IllegalArgumentException, completion is called and the global
            // search flags are reset, so rendering, which waits on isSearching, can go on.
            Log.e("##T Pdfium searching", "cannot searching data", e)
            task.completion?.onComplete()
            FileHelper.activeSearch = null
            FileHelper.isSearching = false
        }
    }

    /**
     * A missing renderer or an IllegalArgumentException leaves the default Result, which
     * handleMessage treats like any other result whose page is null.
     */
    fun runAnalysis(task: AnalysisTask) : PdfPageLayoutExtractor.Result {
        var result : PdfPageLayoutExtractor.Result = PdfPageLayoutExtractor.Result()
        val rendererAndIndex = pdfView.pdfDocumentItem?.getRendererAndIndex(task.pageIndex)
        if (rendererAndIndex != null) {
            val renderer = rendererAndIndex.first
            val rIndex = rendererAndIndex.second
            try {
                Log.d("##T Pdfium Analysis", "analysis start - %d".format(rIndex))
                result = task.analyzer.extractTextPage(renderer, rIndex, task.pageIndex, task.lineIndex, SizeF(task.width, task.height))
                Log.d("##T Pdfium Analysis", "analysis result arrivedv - %d".format(rIndex))
                return result
            } catch (e: IllegalArgumentException) {
                Log.e("##T Pdfium Analysis", "cannot analysis data", e)
            }
        }
        return result
    }
    /**
     * Allocates an ARGB_8888 bitmap, maps bounds onto it and draws the page through
     * pdfDocumentItem, then returns a RenderPart with false as its fourth argument.
     */
    fun renderPage(task: RenderingTask): RenderPart? {
        val w = Math.round(task.width)
        val h = Math.round(task.height)
        // Sizes are rounded first, so a width of 0.4 becomes 0 and nothing is rendered; a negative
        // size reaches createBitmap, and its IllegalArgumentException is caught below.
        if (w == 0 || h == 0)
            return null
        val render: Bitmap
        try {
            render = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: IllegalArgumentException) {
            Log.e("af.e", "Cannot create bitmap", e)
            return null
        }
        mapRectToBitmap(w, h, task.bounds)
        Log.d("##T Pdfium", "render dockey - %s".format(pdfView.curDocumentKey))
        // drawPage is called with the renderRect that mapRectToBitmap has just filled.
        pdfView.pdfDocumentItem?.prepareOpenPage(task.pageIndex)
        if (attached) {
            pdfView.pdfDocumentItem?.drawPage(
                render,
                task.pageIndex,
                renderRect,
                task.fullRender,
                defaultPage,
                pdfView.pdfDocumentItem?.document?.needsPagesIndexRebuild() ?: false
            )
        } else
            return null

        return (RenderPart(task.pageIndex, render, task.bounds, false, task.revision))
    }

    /**
     * Works like renderPage, except that it turns down negative sizes as well and passes true as
     * the fourth RenderPart argument.
     */
    fun renderThumb(task: RenderingThumbTask): RenderPart? {
        val w = Math.round(task.width)
        val h = Math.round(task.height)
        if (w <= 0 || h <= 0)
            return null
        val render: Bitmap
        try {
            render = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: IllegalArgumentException) {
            Log.e("af.e", "Cannot create bitmap", e)
            return null
        }
        mapRectToBitmap(w, h, task.bounds)
        Log.d("##T Pdfium", "renderThumb dockey - %s".format(pdfView.curDocumentKey))
        pdfView.pdfDocumentItem?.prepareOpenPage(task.pageIndex)
        if (attached) {
            pdfView.pdfDocumentItem?.drawPage(
                render,
                task.pageIndex,
                renderRect,
                task.fullRender,
                defaultPage,
                pdfView.pdfDocumentItem?.document?.needsPagesIndexRebuild() ?: false
            )
        } else
            return null

        return (RenderPart(task.pageIndex, render, task.bounds, true, task.revision))
    }

    /**
     * Draws into screenCacheBitmap when its size matches the rounded task size, and into a new
     * bitmap otherwise, then returns a ScreenCache built on a copy of the result.
     */
    fun renderScreenCache(task: RenderScreenCacheTask): ScreenCache? {
        val w = Math.round(task.width)
        val h = Math.round(task.height)
        if (w <= 0 || h <= 0)
            return null
        val render: Bitmap
        // reuse the previous cache bitmap when the size is unchanged
        if (screenCacheBitmap != null) {
            if (screenCacheBitmap!!.width == w && screenCacheBitmap!!.height == h) {
                // Erasing to transparent makes the reused bitmap start as blank as a newly created
                // one.
                screenCacheBitmap!!.eraseColor(Color.TRANSPARENT)
                render = screenCacheBitmap!!
            } else {
                // The old bitmap is recycled before the new one is allocated, so both are not held
                // at once.
                screenCacheBitmap?.recycle()
                screenCacheBitmap = null
                try {
                    render = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                } catch (e: IllegalArgumentException) {
                    Log.e("af.e", "Cannot create bitmap", e)
                    return null
                }
            }
        } else {
            try {
                render = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (e: IllegalArgumentException) {
                Log.e("af.e", "Cannot create bitmap", e)
                return null
            }
        }
        mapRectToBitmap(w, h, task.bounds)

        Log.d("##T Pdfium", "processScreenCacheRender dockey - %s".format(pdfView.curDocumentKey + " - " + task.width + ", " + task.height))
        pdfView.pdfDocumentItem?.prepareOpenPage(task.pageIndex)
        if (attached) {
            pdfView.pdfDocumentItem?.drawPage(
                render,
                task.pageIndex,
                renderRect,
                task.fullRender,
                defaultPage,
                pdfView.pdfDocumentItem?.document?.needsPagesIndexRebuild() ?: false
            )
        } else
            return null

        // The ScreenCache gets its own mutable copy, while render stays in screenCacheBitmap for
        // the next call, so a later erase or redraw does not touch a cache the view already holds.
        val cache = render.copy(render.config, true)
        // Here the size is truncated, while the bitmap size was rounded: a width of 99.6 gives a
        // bitmap 100 wide but a size of 99.
        val size = Size(task.width.toInt(), task.height.toInt())
        val screenCache = ScreenCache(task.originPageSize, cache, task.screenCachePos, size)
        screenCacheBitmap = render
        return screenCache

    }

}
