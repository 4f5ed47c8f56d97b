/*
 * Pairs a canvas with the media box rectangle, for drawing flattened annotations onto it.
 */
package app.annotation

data class FlattenCanvasDrawingInfo(
	val canvas: android.graphics.Canvas,
	val mediaBox: android.graphics.Rect,
)
