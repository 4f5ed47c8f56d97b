/*
 * Runs page objects through Gson with the app's type adapters. A pen stroke is written and read
 * back through JDrawingTypeAdapterForSerialize, and a recent-sticker list is read from hand-built
 * JSON through JStickerPackRecentListTypeAdapterForSerialize. Each test builds its own Gson, so
 * only the adapter under test applies.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import annotation.RecentStickerList
import annotation.Shape
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing2.StrokePoint
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved form of page objects: pen strokes and the recent-sticker list. */
@RunWith(RobolectricTestRunner::class)
class PageObjectAdaptersTest {

    @Test
    fun penStrokeSurvivesSaveAndLoad() {
        // Registered for Shape, the adapter handles both toJson and fromJson below.
        val gson = GsonBuilder().registerTypeAdapter(Shape::class.java, JDrawingTypeAdapterForSerialize()).create()
        val stroke = Shape(AnnotationType.drawingBallPen, PenType.ballPen, FigureType.line, 0xFF112233.toInt())
        // The stroke's top-left is (10, 5), so relative to it the points are (0, 15) and (20, 0);
        // the assertions check they come back as the absolute values.
        stroke.points.add(StrokePoint(10f, 20f, 2f))
        stroke.points.add(StrokePoint(30f, 5f, 3f))

        val loaded = gson.fromJson(gson.toJson(stroke), Shape::class.java)

        // Points are stored relative to the stroke's top-left and come back absolute.
        assertEquals(2, loaded.points.size)
        assertEquals(10f, loaded.points[0].x, 0.001f)
        assertEquals(20f, loaded.points[0].y, 0.001f)
        assertEquals(30f, loaded.points[1].x, 0.001f)
        assertEquals(5f, loaded.points[1].y, 0.001f)
        assertEquals(3f, loaded.points[1].width, 0.001f)
        assertEquals(FigureType.line.value, loaded.figure)
        assertEquals(0xFF112233.toInt(), loaded.strokeColor)
        // The key survives the round trip, so the loaded stroke matches the saved one.
        assertEquals(stroke.key, loaded.key)
    }

    @Test
    fun recentStickersDropIncompleteEntriesAndKeepThirty() {
        val gson = GsonBuilder()
            .registerTypeAdapter(RecentStickerList::class.java, JStickerPackRecentListTypeAdapterForSerialize())
            .create()
        val entries = (0 until 35).joinToString(",") { """{"first":"pack","second":"s$it"}""" }
        // The leading entry has an empty pack name, the incomplete one; the 35 complete entries s0
        // to s34 follow.
        val json = """{"recents":[{"first":"","second":"x"},$entries]}"""

        val list = gson.fromJson(json, RecentStickerList::class.java)

        // With the empty entry dropped, 35 remain, and only 30 are kept, the first being s0.
        assertEquals(30, list.getStickers().size)
        assertEquals(Pair("pack", "s0"), list.getStickers().first())
    }
}
