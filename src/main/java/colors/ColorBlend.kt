package colors

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import app.viewmode.ColorFilterMode

/**
 * The viewer's colour modes (normal, sepia, night, inverted grey) applied to what the app draws
 * itself, so ink and text match the filtered PDF page underneath. Modes are [ColorFilterMode]
 * values.
 */
object ColorBlend {

    /** The colour matrix of a mode; null for the normal mode and unknown values. */
    private fun matrixFor(mode: Int): FloatArray? = when (mode) {
        ColorFilterMode.SEPIA.value -> floatArrayOf(
            0.393f, 0.769f, 0.189f, 0f, 0f,
            0.349f, 0.686f, 0.168f, 0f, 0f,
            0.272f, 0.534f, 0.131f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f)
        ColorFilterMode.NIGHT.value -> floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f)
        ColorFilterMode.INVERTGRAYSCALE.value -> floatArrayOf(
            -0.299f, -0.587f, -0.114f, 0f, 255f,
            -0.299f, -0.587f, -0.114f, 0f, 255f,
            -0.299f, -0.587f, -0.114f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f)
        else -> null
    }

    /** A paint filter for the mode; null (no filter) in the normal mode. */
    fun createColorFilter(mode: Int): ColorFilter? = matrixFor(mode)?.let { ColorMatrixColorFilter(ColorMatrix(it)) }

    fun getColorFilter(mode: ColorFilterMode): ColorFilter? = createColorFilter(mode.value)

    fun getColorFilter(mode: Int): ColorFilter? = createColorFilter(mode)

    /** One ARGB colour as the mode shows it. */
    fun applyFilter(color: Int, mode: Int): Int {
        val m = matrixFor(mode) ?: return color
        val r = Color.red(color).toFloat()
        val g = Color.green(color).toFloat()
        val b = Color.blue(color).toFloat()
        val a = Color.alpha(color).toFloat()
        fun row(i: Int): Int =
            (m[i] * r + m[i + 1] * g + m[i + 2] * b + m[i + 3] * a + m[i + 4]).toInt().coerceIn(0, 255)
        return Color.argb(row(15), row(0), row(5), row(10))
    }

    fun adjustColor(color: Int, mode: Int): Int = applyFilter(color, mode)

    fun blend(color: Int, mode: Int): Int = applyFilter(color, mode)
}
