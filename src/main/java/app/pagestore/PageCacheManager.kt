package app.pagestore

import android.graphics.Rect
import android.util.ArrayMap
import android.util.Log
import app.control.ViewMetrics
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import draw.TextDrawer
import java.io.File

object PageCacheManager {
    /**
     * pdfDocKey list
     * ex) pdf/test.pdf
     * ex) pdf/test1.pdf
     * ex) pdf/test2.pdf
     */
    val documentKeys = ArrayList<String>()

    /**
     * Map of pdfKey to docCache
     *
     *  Map<pdfKey, pageListFromDocKey>
     *  ex) pageCaches["pdf/test.pdf"]
     */
    val pageCaches = ArrayMap<String, MutableMap<String, PageModel>>()
    fun addDocumentKey(documentKey: String) {
        if (!documentKeys.contains(documentKey)) {
            // A fresh String is stored rather than the caller's instance; duplicates are skipped,
            // so the list keeps first-insertion order.
            documentKeys.add(String(documentKey.toCharArray()))
        }
    }

    var cacheEnabled: Boolean = true

    /**
     * 사용자 화면에 보이는 페이지의 오브젝트만 남기고 다른 페이지 오브젝트들을 모두 삭제한다.
     * @param mainVisiblePageKeys 현재 열린 pdf의 현재 화면에 보이는 페이지 리스트들
     * @param mainDocKey 현재 열린 pdf의 docKey
     * @param subPageKeys subview에 pdf가 있을 때 현재 열린 pdf의 현재 화면에 보이는 페이지 리스트들
     * @param subDocKey subview에 pdf가 있을 때 subview 에 열린 pdf의 docKey
     */
    fun retainVisiblePages(mainVisiblePageKeys: List<String>, mainDocKey: String, subPageKeys: List<String>?, subDocKey: String?) {
        //map을 만든다. key=docKey, value = visibleKeys
        val keyMap = ArrayMap<String, List<String>>()
        // When both views show the same document, their visible pages are merged under one key;
        // otherwise the sub document would overwrite the main entry.
        if (subDocKey != null && subPageKeys != null && subDocKey == mainDocKey) {
            val arr = ArrayList<String>()
            arr.addAll(mainVisiblePageKeys)
            arr.addAll(subPageKeys)
            keyMap[mainDocKey] = arr
        } else {
            keyMap[mainDocKey] = mainVisiblePageKeys
            if (subDocKey != null && subPageKeys != null) {
                keyMap[subDocKey] = subPageKeys
            }
        }
        //pageCache를 돌면서 키맵에 포함되어 있는 것은 키맵과 대조하면서 청소, 키맵에 포함 되어 있지 않는 것은 전부 청소
        val deleteKeyList = ArrayList<String>()
        // Documents not in keyMap always lose every screen cache; documents in it are trimmed only
        // when one of the CacheRegistry flags is on.
        for (kv in pageCaches.entries) {
            if (keyMap.containsKey(kv.key)) {
                if (CacheRegistry.memCheckEnabled || CacheRegistry.clearUnvisibleEnabled) {
                    Log.d("MemCheckTest", "clear unvisible screencaches")
                    val visibleKeys = keyMap[kv.key]
                    // An empty visible list trims nothing, so a document with no visible pages
                    // keeps all its screen caches.
                    if (!visibleKeys.isNullOrEmpty()) {
                        for (cacheKv in kv.value.entries) {
                            if (visibleKeys.contains(cacheKv.key)) {
                                continue
                            } else {
                                cacheKv.value.releaseScreenCache()
                            }
                        }
                    }
                }
            } else {
                //cache 전체 삭제 목록
                //pageCache 삭제
                for (cacheKv in kv.value.entries) {
                    cacheKv.value.releaseScreenCache()
                }
            }
        }
    }

    /**
     * Does nothing while caching is disabled unless forced.
     */
    fun clearAll(isClearForceOn: Boolean) {
        if (cacheEnabled || isClearForceOn) {
            for (kv in pageCaches.entries) {
                kv.value.clear()
            }
            pageCaches.clear()
        }
    }

    fun getPageCache(documentKey: String, pageKey: String): PageModel? {
        val cache = getDocumentCache(documentKey)
        if (cache != null && cache.containsKey(pageKey)) {
            return cache[pageKey]

        }
        return null
    }

    /** The cached page model holding [pageKey]'s undo state, or null when the page is not cached. */
    fun findPageState(documentKey: String, pageKey: String): PageModel? = getPageCache(documentKey, pageKey)

    fun getDocumentCache(documentKey: String): MutableMap<String, PageModel>? {
        if (pageCaches.containsKey(documentKey)) {
            return pageCaches[documentKey]
        }
        return null
    }

    /**
     * Returns only pages whose objects file loaded with at least one image; the result is not put
     * into pageCaches here.
     */
    fun buildPageCaches(pdfDocumentItem: PdfDocumentSession):ArrayMap<String, PageModel> {
        val resultCache = ArrayMap<String, PageModel>()
        val docOutline = pdfDocumentItem.document

        docOutline?.objectsDir?.let {
            val objectsDir = File(it)
            // A directory that had to be created holds no files, so scanning stops and an empty
            // map is returned.
            if (!objectsDir.exists()) {
                objectsDir.mkdirs()
                return@let
            }
            objectsDir.listFiles()?.forEach { file ->
                val filename = file.name
                // Only files ending in the "objects" extension are pages; the part before the dot
                // is the page key.
                val fileExtention = filename.substringAfterLast(".")
                if (fileExtention == "objects") {
                    val pageKey = filename.substringBeforeLast(".")
                    val cache = PageModel(pdfDocumentItem.docKey, pageKey)
                    cache.loadPage(it, cache.pageKey, true)
                    if (cache.pageObjects.images.isNotEmpty()) {
                        resultCache[pageKey] = cache
                    }
                }
            }
            //텍스트 박스의 크기가 0 인 경우 텍스트 박스 크기를 다시 계산
            for (cache in resultCache) {
                val pageIndex = pdfDocumentItem.getPageIndex(cache.key)
                val pageSize = pdfDocumentItem.getPageSize(pageIndex)
                val pageModel = cache.value
                // Horizontal insets are the page width times the touch slop ratio on each side,
                // for example 600 width and 0.05 give 30 left and right.
                val insets = Rect((pageSize.width * ViewMetrics.touchSlopRatio).toInt(), 0, (pageSize.width * ViewMetrics.touchSlopRatio).toInt(), 0)
                val textboxes = pageModel.objectStore.getTextBoxMap("calculateEmptySizeTextBoxFrame")
                for (cacheKv in textboxes.entries) {
                    val textBox = cacheKv.value
                    // Only boxes with zero width or height are measured again; sized boxes are
                    // left alone.
                    if (textBox.frame.width() == 0f || textBox.frame.height() == 0f) {
                        val size = TextDrawer.measureTextBox(textBox, pageSize, insets, pageModel.zoomScale)
                        val w = (size.width / pageSize.width)
                        // Both dimensions are divided by page width, so the frame is stored in
                        // units of page width; for example 120 by 60 on a 600-wide page gives 0.2
                        // by 0.1.
                        val h = (size.height / pageSize.width)
                        // Zero, NaN or infinite results from the measurement leave the frame at
                        // its old size.
                        if(!w.isNaN() && !w.isInfinite() && w > 0f && !h.isNaN() && !h.isInfinite() && h > 0f) {
                            textBox.frame.setSize(w, h)
                        }
                    }
                }
                // Flushed once per page, after all its text boxes are resized.
                pageModel.objectStore.flush()
            }
        }
        return resultCache
    }
}
