/*
 * Converts dp to pixels using the context's display metrics, and fits a size inside a bound while
 * keeping its aspect ratio.
 */
package geometry

import android.content.Context
import android.util.Size
import android.util.SizeF
import android.util.TypedValue
import kotlin.math.min

object ViewUtils {

  fun dpToPx(context: Context, dp: Int): Float =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp.toFloat(),
      context.resources.displayMetrics
    )

  fun fitSize(
    size: Size,
    maxSize: SizeF
  ): SizeF {
    // For a zero width or height, the return inside the lambda exits fitSize with a zero size, so
    // the division below never divides by zero.
    check(size.width != 0 && size.height != 0) {
      return SizeF(0f, 0f)
    }
    val maxWidth = maxSize.width
    val maxHeight = maxSize.height
    val aspectRatio: Float = size.width.toFloat() / size.height
    val width: Float
    val height: Float
    // When the source is relatively wider than the bound, width is the limit. For example, 200x100
    // in 100x100 has ratio 2 > 1, giving width 100 and height 50. min never enlarges beyond the
    // source size.
    if (aspectRatio > maxWidth / maxHeight) {
      width = min(maxWidth, size.width.toFloat())
      height = width / aspectRatio
    } else {
      height = min(maxHeight, size.height.toFloat())
      width = height * aspectRatio
    }
    return SizeF(width, height)
  }

}
