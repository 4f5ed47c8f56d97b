/*
 * Keeps shape colour presets (stroke and fill pairs), favourite colours and recent colours in one
 * ShapeColorSettings instance, stored as JSON at the figure preset path through Gson with
 * ShapeColorPresetTypeAdapter. On first use, init either seeds four presets and writes the file,
 * or reads the file back, then fills an empty favourite or recent list with twelve defaults. The
 * three list properties are getters into settings, so replacing settings in init changes what all
 * of them return. Each mutating method edits a list in place, caps its length, then calls
 * savePresets, which rewrites the whole file.
 */
package app.colorpicker

import android.graphics.Color
import androidx.activity.ValueUtils
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ShapeColorPresetTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import geometry.FileStorage
import java.io.FileReader

object ColorPresetStore: ShapeColorSettings(){
    /**
     * Declared before the init block so it exists when init reads or replaces it.
     */
    private var settings: ShapeColorSettings = ShapeColorSettings()

    init {
        val colorPresetPath = StoragePaths.getFigurePresetPath()
        val presetFile = ValueUtils.createFile(colorPresetPath, "fileName",  colorPresetPath)
        // With no preset file, four presets are seeded at slots 0 to 3 with an empty fill and the
        // current time.
        if (!(presetFile.isFile && presetFile.exists())) {
            presets.add(0, ShapeColorPreset(Color.BLACK, 0, System.currentTimeMillis()))
            presets.add(1, ShapeColorPreset(Color.BLUE, 0, System.currentTimeMillis()))
            presets.add(2, ShapeColorPreset(Color.RED, 0, System.currentTimeMillis()))
            presets.add(3, ShapeColorPreset(Color.YELLOW, 0, System.currentTimeMillis()))

            // This save runs before the default favourite and recent colours below are added, so
            // those defaults reach the file only on the next save.
            savePresets()
        } else {
            // Deserialization

            val reader = FileReader(colorPresetPath)

            val gsonBuilder: GsonBuilder = GsonBuilder()
            gsonBuilder.registerTypeAdapter(ShapeColorSettings::class.java, ShapeColorPresetTypeAdapter())

            val gson: Gson = gsonBuilder.create()
            try {
                // If parsing throws, the trace is printed and settings stays the fresh instance,
                // so the fallbacks below can still fill it.
                val restoredList = gson.fromJson(reader, ShapeColorSettings::class.java)
                settings = restoredList
            } catch (exception: Exception) {
                exception.printStackTrace()
            } finally {
                // Closed in finally, whether parsing succeeded or not.
                reader.close()
            }
        }


        if (recentColors.isEmpty()) addDefaultRecentColors()

        // Twelve defaults, the same count addFavoriteColor caps the list at.
        if (favoriteColors.isEmpty()) {
            favoriteColors.add(ShapeColor(Color.argb(255, 0, 0, 0)))
            favoriteColors.add(ShapeColor(Color.argb(255, 250, 100, 0)))
            favoriteColors.add(ShapeColor(Color.argb(255, 247, 181, 0)))
            favoriteColors.add(ShapeColor(Color.argb(255, 109, 212, 0)))
            favoriteColors.add(ShapeColor(Color.argb(255, 68, 215, 182)))
            favoriteColors.add(ShapeColor(Color.argb(255, 50, 197, 255)))
            favoriteColors.add(ShapeColor(Color.argb(255, 0, 145, 255)))
            favoriteColors.add(ShapeColor(Color.argb(255, 98, 54, 255)))
            favoriteColors.add(ShapeColor(Color.argb(255, 182, 32, 224)))
            favoriteColors.add(ShapeColor(Color.argb(255, 109, 114, 120)))
            favoriteColors.add(ShapeColor(Color.argb(255, 255, 255, 255)))
            favoriteColors.add(ShapeColor(Color.argb(255, 0, 0, 0)))
        }
    }

    fun addFavoriteColor(rgba: Int) {
        // Removing equal entries first keeps each colour once; adding an existing colour moves it.
        favoriteColors.removeIf{ it.color == rgba }
        // A colour of 0 goes to the front; any other goes to slot 1, behind the first entry. For
        // example, [A, B, C] with D gives [A, D, B, C].
        favoriteColors.add(if (rgba == 0) 0 else 1, ShapeColor(rgba))
        // Keeps only the first twelve; with twelve entries and a new colour, the thirteenth, the
        // old last one, is dropped.
        if(favoriteColors.size > 12) {
            val list: MutableList<ShapeColor> = ArrayList()
            var index = 0
            for (i in favoriteColors) {
                index++
                list.add(i)
                if (index >= 12) break
            }
            favoriteColors.clear()
            favoriteColors.addAll(list)
        }

        savePresets()
    }

    fun updatePresetFill(fillColor: Int, changedPreset: Int) {
        // Only slots the list holds are changed; an index past the list size is ignored.
        if (changedPreset == -1 || changedPreset >= presets.size) return
        // The slot gets a new preset with the new fill and the current time. For slots 0 to 4 the
        // old stroke is kept, so [P0..P3] with fill RED at 2 gives (P2 stroke, RED) at slot 2.
        presets.set(
            changedPreset,
            ShapeColorPreset(
                if (changedPreset in 0..4) presets[changedPreset].getStrokeColor()
                else Color.YELLOW,
                fillColor,
                System.currentTimeMillis()
            )
        )
        // Trimming before saving keeps the stored list at four presets at most.
        trimPresets()
        savePresets()
    }

    fun updatePresetStroke(strokeColor: Int, changedPreset: Int) {
        if (changedPreset == -1 || changedPreset >= presets.size) return
        // Mirrors updatePresetFill: the new stroke replaces the old one and the old fill is kept
        // for slots 0 to 4.
        presets[changedPreset] =
            ShapeColorPreset(
                strokeColor,
                if (changedPreset in 0..4) presets[changedPreset].getFillColor()
                else Color.YELLOW,
                System.currentTimeMillis()
            )
        trimPresets()
        savePresets()
    }

    fun addRecentColor(rgba: Int) {
        // Moves a repeated colour to the front instead of duplicating it: [A, B, C] with B gives
        // [B, A, C]; beyond twelve the oldest at the end are dropped.
        recentColors.removeIf { it.color == rgba }
        recentColors.add(0, ShapeColor(rgba))
        if(recentColors.size > 12) {
            val list: MutableList<ShapeColor> = ArrayList()
            var index = 0
            for (i in recentColors) {
                index++
                list.add(i)
                if (index >= 12) break
            }

            recentColors.clear()
            recentColors.addAll(list)
        }
        ColorPresetStore.savePresets()
    }

    private fun trimPresets() {
        // Keeps the first four presets in their order and drops the rest.
        if (presets.size <= 4) return
        val list: MutableList<ShapeColorPreset> = ArrayList<ShapeColorPreset>()
        var index = 0
        for (item in ColorPresetStore.presets) {
            index++
            list.add(item)
            if (index >= 4) break
        }
        ColorPresetStore.presets.clear()
        ColorPresetStore.presets.addAll(list)
    }

    val presets: MutableList<ShapeColorPreset>
        get() = settings.getColorPresetList()

    val favoriteColors : MutableList<ShapeColor>
        get() = settings.getFillColorList()

    val recentColors: MutableList<ShapeColor>
        get() = settings.getStrokeColorList()

    /** The presets under the name the colour menus read them by. */
    fun getPresetColors(): MutableList<ShapeColorPreset> = presets

    /**
     * Appends without clearing, so calling it on a filled list leaves more than twelve entries
     * until addRecentColor trims them.
     */
    fun addDefaultRecentColors() {
        recentColors.add(ShapeColor(Color.argb(255, 224, 32, 32)))
        recentColors.add(ShapeColor(Color.argb(255, 250, 100, 0)))
        recentColors.add(ShapeColor(Color.argb(255, 247, 181, 0)))
        recentColors.add(ShapeColor(Color.argb(255, 109, 212, 0)))
        recentColors.add(ShapeColor(Color.argb(255, 68, 215, 182)))
        recentColors.add(ShapeColor(Color.argb(255, 50, 197, 255)))
        recentColors.add(ShapeColor(Color.argb(255, 0, 145, 255)))
        recentColors.add(ShapeColor(Color.argb(255, 98, 54, 255)))
        recentColors.add(ShapeColor(Color.argb(255, 182, 32, 224)))
        recentColors.add(ShapeColor(Color.argb(255, 109, 114, 120)))
        recentColors.add(ShapeColor(Color.argb(255, 255, 255, 255)))
        recentColors.add(ShapeColor(Color.argb(255, 0, 0, 0)))
    }

    /**
     * Serializes all of settings on each call, so one save writes presets, favourites and recents
     * together.
     */
    fun savePresets() {
        val colorPresetPath = StoragePaths.getFigurePresetPath()
        val gsonBuilder: GsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(ShapeColorSettings::class.java, ShapeColorPresetTypeAdapter())

        val gson: Gson = gsonBuilder.create()
        try {
            // Write JSON data to file
            val writer = FileStorage.BitmapDecoder.openWriter(FileStorage.getBaseDirectory(), colorPresetPath)
            writer.use {
                gson.toJson(settings, it)
                it.flush()
            }
        } catch (exception: Exception) {
            // A failed write is only printed; the in-memory lists keep their changes and the
            // caller is not told.
            exception.printStackTrace()
        }
    }
}
