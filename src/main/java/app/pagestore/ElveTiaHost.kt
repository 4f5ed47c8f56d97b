package app.pagestore

import android.graphics.RectF
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem

/**
 * One reference marker of a page: the URI or object key it points at, the kind of item, and its
 * rectangle in page-width-normalized coordinates (drawMarkers scales it by the page width).
 */
class ElveTiaHost(val uri: String, val type: DocumentItem.ItemType, val rect: RectF)
