package androidx.appcompat.app

/** App-wide state that the shrinker placed in this package. */
object u_2 {
    /**
     * True while the app runs as the free version: premium-only features stay locked (pen count,
     * merge, annotation tools banners). A completed purchase and the education edition's main
     * screen clear it.
     */
    @JvmField
    var g: Boolean = true

    /**
     * Zoom factor of the page view in front (1 = page fitted); shape snapping and the stroke
     * outlines scale with it. The page view is to keep it current as the user zooms.
     */
    @JvmField
    var b: Float = 1.0f
}
