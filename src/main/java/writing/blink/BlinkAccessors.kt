package writing.blink

import android.graphics.Path
import android.graphics.RectF
import annotation.Shape
import app.control.GuardedMap
import app.drawing.CurvedLinePainter
import app.drawing2.Stroke

// The blink reads the page's objects and the stroke helpers under these names.

fun <K, E> GuardedMap<K, E>.getMap(log: String): MutableMap<K, E> = snapshot(log)

fun GuardedMap<*, *>.clearMap() = clear()

fun Shape.isHighlighterSquare(): Boolean = isHighlighterSquare

fun Shape.isLine(): Boolean = isLine

val Stroke.bounds: RectF get() = getBounds()

fun CurvedLinePainter.addZigzagRect(path: Path, r: RectF, rotate: Float) = CurvedLinePainter.addZigzagRect(path, r, rotate)
