package app.drawing

/** The smooth pen's name for a timed touch sample. */
typealias StrokePoint = TimedPoint
