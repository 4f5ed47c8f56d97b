/*
 * Keeps the recently used colours as a ColorPalette saved as a JSON array of ints at the recent
 * colour list path. init makes sure the settings folder exists and loads the file when present;
 * add moves a colour to the front, keeps 24 at most and rewrites the file. Read and write errors
 * are swallowed, leaving the in-memory list as it was.
 */
package app.colorpicker

import androidx.activity.ValueUtils
import app.drawing.model.StoragePaths
import com.google.gson.Gson
import geometry.FileStorage
import java.io.File
import java.io.FileReader

object RecentColorStore:ColorPalette(){
    init {
        val settingFolder = File(StoragePaths.getPlatformSettingPath())
        if (!settingFolder.exists()) {
            settingFolder.mkdirs()
        }

        val colorRecentPath = StoragePaths.getRecentColorListPath()
        val settingFile = ValueUtils.createFile(colorRecentPath, "fileName",   colorRecentPath)
        // The file is read only when it exists; otherwise the palette starts with whatever
        // ColorPalette holds.
        if (settingFile.isFile && settingFile.exists()) {
            val gson = Gson()
            // Deserialization
            val reader = FileReader(colorRecentPath)
            try
            {
                val restoredList = gson.fromJson(reader , Array<Int>::class.java)
                val objectDto:List<Int> = restoredList.toMutableList()
                // Cleared only after parsing succeeds, so a broken file leaves the list untouched.
                getColors().clear()
                for(value in objectDto)
                    getColors().add(value)

            }  catch (e: Exception) {
            } finally {
                reader.close()
            }
        }
    }
    override fun add(rgba: Int) {
        // One removal is enough because add never stores a colour twice: [A, B, C] with C gives
        // [C, A, B].
        if(getColors().contains(rgba))
            getColors().remove(rgba)

        getColors().add(0, rgba)

        // Keeps the first 24 colours, so the oldest at the end are dropped.
        if(getColors().size>24)
        {
            val list = ArrayList<Int>()
            var index = 0
            for (i in getColors())
            {
                index++
                list.add(i)
                if(index>=24)
                    break
            }

            getColors().clear()
            getColors().addAll(list)
        }

        // The folder is checked again because it may have gone since init.
        val settingFolder = File(StoragePaths.getPlatformSettingPath())
        if (!settingFolder.exists()) {
            settingFolder.mkdirs()
        }
        val colorRecentPath = StoragePaths.getRecentColorListPath()
        val gson = Gson()
        try {
            // Write JSON data to file
            val writer = FileStorage.BitmapDecoder.openWriter(FileStorage.getBaseDirectory(), colorRecentPath)
            writer.use {
                // The whole list is written each time; a failed write changes nothing in memory.
                gson.toJson(getColors(), it)
                it.flush()
            }
        } catch (e: Exception) {

        }
    }

    /** The name the colour popups add a recent colour by. */
    fun add2(rgba: Int) = add(rgba)

    /** The recent colour at [index], or -1 when there is none. */
    fun getRecentColor(index: Int): Int = getColorAt(index)
}
