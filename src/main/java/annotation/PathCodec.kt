/*
 * Packs stroke points into a Base64 string and unpacks them again. The layout is a little-endian
 * 4-byte count, followed by 12 bytes per point: x and y relative to a start point, then the width.
 */
package annotation

import app.drawing2.PointData
import app.drawing2.StrokePoint
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

object PathCodec {

    /**
     * Example: two points give 4 + 24 = 28 bytes, and with start (10,10) a point at (12,15) is
     * stored as (2,5).
     */
    fun encodePoints(startPt: PointData, points:  List<StrokePoint>): String {
        val os = ByteArrayOutputStream()
        // Write size as Int
        val sizeBytes = ByteArray(4)
        ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).putInt(points.size)
        os.write(sizeBytes)

        for (p in points) {
            val xb = ByteArray(4)
            ByteBuffer.wrap(xb).order(ByteOrder.LITTLE_ENDIAN).putFloat(p.x - startPt.x)
            os.write(xb)
            val yb = ByteArray(4)
            ByteBuffer.wrap(yb).order(ByteOrder.LITTLE_ENDIAN).putFloat(p.y - startPt.y)
            os.write(yb)
            val wb = ByteArray(4)
            ByteBuffer.wrap(wb).order(ByteOrder.LITTLE_ENDIAN).putFloat(p.width)
            os.write(wb)
        }
        return Base64.getEncoder().encodeToString(os.toByteArray())
    }

    /**
     * The count is ignored and reading runs to the end of the bytes. Decoded x and y stay relative
     * to the start point, and the points are appended to the given list without clearing it.
     */
    fun decodePoints(data: String, points:  MutableList<StrokePoint>) {
        val bytes = Base64.getDecoder().decode(data)
        // Skips the leading point count; each point is x, y and width
        for (offset in 4 until bytes.size step 12) {
            val x = ByteBuffer.wrap(bytes,  offset, 4).order(ByteOrder.LITTLE_ENDIAN).float
            val y = ByteBuffer.wrap(bytes, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).float
            val width = ByteBuffer.wrap(bytes, offset + 8, 4).order(ByteOrder.LITTLE_ENDIAN).float
            val tmpStroke = StrokePoint(x, y, width)
            points += tmpStroke
        }
    }
}
