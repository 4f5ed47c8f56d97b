package app.drawing.model

/**
 * The figure a drawn stroke was recognised as; value is what the page files save under "figure".
 * none means a free-hand stroke.
 */
enum class FigureType(val value: Int) {
    none(0),
    line(1),
    rectangle(2),
    ellipse(3),
    triangle(4),
    rhombus(5),
    polygon(6),
    polyline(7)
}
