package le

import android.graphics.PointF

/** A word of a text line, with its pen position and font style. */
class FontEntry : ObjectRegion() {
    /** Pen position, normalized by the page width. */
    var position = PointF()
    /** Pen position as a fraction of the word box. */
    var offset = PointF()
    var space = false
    /** Set on the last word of a line that is hyphen-linked to the next line. */
    var linked = false
    var text = ""
    var baseFontName = ""
    var fontFaceName = ""
    var bold = false
    var italic = false
    var fillColor = 0
}
