package app.grid

/**
 * A vertex candidate of fitPolyline: [type] 0 marks a direction change, 1 a split point between
 * two of those; [index] is the point's position in the stroke.
 */
class PathNode(val type: Int, val index: Int)
