package draw

/**
 * Sizes of annotation icons, handles and text in pixels. The main screen sets them from the display
 * density before any layout is inflated.
 */
object AnnotationMetrics {
    @JvmField var iconSize: Float = 0f
    @JvmField var handleSize: Float = 0f
    @JvmField var iconMargin: Float = 0f
    @JvmField var iconPadding: Float = 0f
    @JvmField var textSize: Float = 0f
}
