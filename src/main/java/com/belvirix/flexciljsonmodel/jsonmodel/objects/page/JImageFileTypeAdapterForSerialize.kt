/*
 * Serializes a CroppedImageObject, an image on a page whose crop box is given in fractions of its
 * full frame. Writing stores the visible, cropped rectangle under "frame" in page coordinates,
 * next to the fractional "cropBox". Reading passes both rectangles to CropUtils.computeCropFrame
 * to build the object. Unknown keys are skipped, and a missing reader returns null.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import android.graphics.RectF
import app.drawing2.PageRect
import com.google.gson.TypeAdapter
import geometry.PathJsonCodec
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class JImageFileTypeAdapterForSerialize : TypeAdapter<CroppedImageObject>() {
    override fun read(reader: JsonReader?): CroppedImageObject? {
        // frame (== cropFrame )(절대 좌표), cropBox( 원본 이미지의 상대좌표 정보 )
        if (reader == null)
            return null

        var frame = PageRect()
        var cropBox = PageRect()

        var key = ""
        var type = 0
        var rotate : Double = 0.0
        var copyRight : String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "key" -> key = reader.nextString()
                "type" -> type = reader.nextInt()
                "frame" -> PathJsonCodec.readRect(reader, frame)
                "cropBox" -> PathJsonCodec.readRect(reader, cropBox)
                "copyright" -> copyRight = reader.nextString()
                "rotate" -> rotate = reader.nextDouble()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // Missing "frame" or "cropBox" keys leave a fresh PageRect in their place before the two
        // are combined here.
        val cropFrame = CroppedImageObject.CropUtils.computeCropFrame(frame, cropBox)
        return CroppedImageObject(key, cropFrame, copyRight, rotate, cropBox)
    }

    override fun write(writer: JsonWriter?, value: CroppedImageObject?) {
        if (writer == null || value == null)
            return

        writer.beginObject()
        writer.name("frame")

        val frame = value.getFrame()
        val cropBox = value.getCropBox()
        val width = frame.width
        val height = frame.height
        // Scales the fractional crop box by the frame size, and offset then moves it to the frame
        // origin. For example, a frame at (100, 50) sized 200×100 with cropBox (0.25, 0.1,
        // 0.5×0.8) gives (50, 10, 150, 90), and then (150, 60, 250, 140).
        val cropFrame = RectF(
            cropBox.x * width,
            cropBox.y * height,
            (cropBox.x + cropBox.width) * width,
            (cropBox.y + cropBox.height) * height
        )
        cropFrame.offset(frame.x, frame.y)

        PathJsonCodec.writeRect(writer, PageRect(cropFrame))

        val copyRight = value.getCopyright()
        if (copyRight != null) {
            writer.name("copyright")
            writer.value(copyRight)
        }

        writer.name("key")
        writer.value(value.key)
        writer.name("type")
        writer.value(value.type.toLong())
        writer.name("rotate")
        writer.value(value.getRotation())
        writer.name("cropBox")
        PathJsonCodec.writeRect(writer, value.getCropBox())
        writer.endObject()
    }
}
