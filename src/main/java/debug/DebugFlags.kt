package debug

/**
 * Developer switches for pen drawing and stroke smoothing, set from the lab settings pages.
 * All start off, so normal drawing runs without debug overlays.
 */
object DebugFlags {
    /** Draws the intermediate points of the curve builder. */
    @JvmField var enabled = false
    /** Draws shape-recognition helper geometry. */
    @JvmField var debugEnabled = false
    /** Draws the points collected for a stroke over it. */
    @JvmField var showDebugPoints = false
    /** Draws the sampled input points of the pens. */
    @JvmField var debugPoints = false
    /** Draws only the outline of fountain-pen strokes. */
    @JvmField var outlineOnly = false
    /** Draws the outline of the stroke being drawn. */
    @JvmField var debugOutline = false
    /** Logs and keeps the raw input points of strokes when not 0. */
    @JvmField var debugSampling = 0
    /** How pen pressure drives the width; 0 uses the device pressure as is. */
    @JvmField var pressureMode = 0
    /** Takes the pen speed as pressure. */
    @JvmField var speedInput = false

    /** Smoothing weight of the input points, 0..10; 0 leaves them as drawn. */
    @JvmField var smoothing = 0

    /** The smoothing weight as the smooth-pen correction page names it. */
    var weight: Int
        get() = smoothing
        set(value) { smoothing = value }

    /** Smooth pen: draws the stroke without its filled body. */
    @JvmField var strokeOnly = false
    /** Smooth pen: sharpens nearly horizontal segments. */
    @JvmField var horzShapen = false
    /** Smooth pen: draws the points the smoothing removed. */
    @JvmField var removedPoints = false

    /** The smoothing weight as the lab settings name it (0..10). */
    var smoothCurveWeight: Int
        get() = smoothing
        set(value) { smoothing = value }
    var smoothLevel: Int
        get() = smoothing
        set(value) { smoothing = value }

    /** Lab smoothing preset two (type-two smoothing) is on. */
    @JvmField var useTypeTwoSmoothing = false
    var penTypeTwoEnabled: Boolean
        get() = useTypeTwoSmoothing
        set(value) { useTypeTwoSmoothing = value }

    /** Debug display of the lab smoothing; the presets switch it off. */
    @JvmField var smoothDebugMode = false
    var smoothingFlag: Boolean
        get() = smoothDebugMode
        set(value) { smoothDebugMode = value }
}
