/*
 * Serializes drawing data to JSON through Gson's streaming JsonWriter and reads strokes and
 * rectangles back with JsonReader. A stroke becomes an object with a Base64 "points" string and a
 * numeric "width". Rectangles, points and sizes become flat objects of named numbers. Each writer
 * emits exactly one complete JSON value, so the caller must already have positioned the writer,
 * for example right after a name.
 */
package geometry

import android.graphics.PointF
import android.util.SizeF
import app.drawing2.PageRect
import app.drawing2.PointData
import app.drawing2.Stroke
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

internal object PathJsonCodec {

  fun writePaths(
    out: JsonWriter,
    paths: List<Stroke>
  ) {
    // Every stroke becomes one element of a single array, and an empty list writes an empty array.
    out.beginArray()
    for (path in paths) {
      out.beginObject()
      out.name("points")
      out.value(encodePoints(path.points))
      out.name("width")
      out.value(path.width)
      out.endObject()
    }
    out.endArray()
  }

  // Point count followed by x/y pairs, all little-endian, as Base64.
  private fun encodePoints(points: List<PointData>): String {
    val stream = ByteArrayOutputStream()
    // Each value gets its own 4-byte little-endian buffer, so two points give 4 + 2 * 8 = 20 bytes
    // before Base64.
    stream.write(ByteArray(4).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(points.size) })
    for (point in points) {
      stream.write(ByteArray(4).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putFloat(point.x) })
      stream.write(ByteArray(4).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putFloat(point.y) })
    }
    return Base64.getEncoder().encodeToString(stream.toByteArray())
  }

  /**
   * Returns null only for a null reader; otherwise it consumes exactly one JSON object, and the
   * reader throws if the next token is not an object.
   */
  fun readPath(reader: JsonReader?): Stroke? {
    if (reader == null) return null
    reader.beginObject()
    var points = listOf<PointData>()
    // A missing key leaves an empty point list or a width of 0.0, and unknown keys are skipped.
    var width = 0.0
    while (reader.hasNext()) {
      when (reader.nextName()) {
        "points" -> points = reader.nextString().let {
          // The leading count is skipped, not read: pairs are taken every 8 bytes from index 4, so
          // 20 bytes give reads at 4 and 12, which is two points.
          Base64.getDecoder()
            .decode(it)
            .run{
              // the first 4 bytes hold the point count
              (4 until this.size step 8).map { index ->
                PointData(
                  ByteBuffer.wrap(this, index, 4).order(ByteOrder.LITTLE_ENDIAN).float,
                  ByteBuffer.wrap(this, index +4, 4).order(ByteOrder.LITTLE_ENDIAN).float,
                )
              }
            }
        }
        "width" -> {
          width = reader.nextDouble()
        }
        else -> reader.skipValue()
      }
    }
    reader.endObject()
    // ArrayList copies the decoded list, so the Stroke holds its own list instance.
    return Stroke(
      points = ArrayList(points),
      width = width
    )
  }

  fun writeRect(
    out: JsonWriter,
    jrect: PageRect
  ) {
    // Fields are written in the order y, x, width, height; readRect matches keys by name, so the
    // order does not matter when reading back.
    out.beginObject()
    out.name("y")
    out.value(jrect.y)
    out.name("x")
    out.value(jrect.x)
    out.name("width")
    out.value(jrect.width)
    out.name("height")
    out.value(jrect.height)
    out.endObject()
  }

  /**
   * Stores the parsed values in the caller's rect instead of returning a new one. A null reader
   * leaves rect untouched, and any key absent from the object becomes 0.
   */
  fun readRect(
    reader: JsonReader?,
    rect: PageRect
  ) {
    if (reader == null) return
    reader.beginObject()
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f
    while (reader.hasNext()) {
      when (reader.nextName()) {
        "y" -> {
          y = reader.nextDouble().toFloat()
        }
        "x" -> {
          x = reader.nextDouble().toFloat()
        }
        "width" -> {
          width = reader.nextDouble().toFloat()
        }
        "height" -> {
          height = reader.nextDouble().toFloat()
        }
        else -> reader.skipValue()
      }
    }
    reader.endObject()
    rect.setPosition(x, y)
    rect.setSize(width, height)
  }

  fun writePoint(
    out: JsonWriter,
    jpoint: PointData
  ) {
    // writePoint and writePointF produce the same x/y object shape, one for PointData and one for
    // PointF.
    out.beginObject()
    out.name("x")
    out.value(jpoint.x)
    out.name("y")
    out.value(jpoint.y)
    out.endObject()
  }

  fun writePointF(
    out: JsonWriter,
    point: PointF
  ) {
    out.beginObject()
    out.name("x")
    out.value(point.x)
    out.name("y")
    out.value(point.y)
    out.endObject()
  }

  fun writeSizeF(
    out: JsonWriter,
    point: SizeF
  ) {
    out.beginObject()
    out.name("width")
    out.value(point.width)
    out.name("height")
    out.value(point.height)
    out.endObject()
  }

}
