/*
 * Records an object's key, id, colors, width and alpha for restoring its style later.
 */
package undo

class PenItem(_itemKey: String, id: Int, color: Int, fillColor: Int, width: Float?, alpha: Int)
{
    val objectId = id
    val objectKey = String(_itemKey.toCharArray())
    val color = color
    val fillColor = fillColor
    val width = width
    val alpha = alpha
}
