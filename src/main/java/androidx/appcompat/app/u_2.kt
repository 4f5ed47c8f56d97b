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
}
