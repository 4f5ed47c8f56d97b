package model.result

import android.graphics.RectF
import le.TextBlock

/** The text blocks of a page and their union. */
class PageLayout {
    val blocks = ArrayList<TextBlock>()
    var bounds = RectF()
}
