/*
 * Splits the toolbar's tool ids into a visible list and a hidden list, moves ids between them by
 * position, and writes both lists with the pen count as JSON. Only @Expose fields are written. The
 * filtered getters build fresh copies that drop eraser and shape entries while gesture mode is on.
 * showToolItem and hideToolItem change the lists without saving, while setToolItems and
 * setVisibleToolItemsOrdered save at once.
 */
package app.settings

import app.drawing.model.StoragePaths
import app.drawing.model.ToolMode
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File

class ToolItemConfig {

	@SerializedName("visiblePenCount")
	@Expose
	var visiblePenCount: Int = 0

	@SerializedName("visibleToolItems")
	@Expose
	var visibleToolItems: MutableList<Int> = ArrayList()
		private set

	@SerializedName("goneToolItems")
	@Expose
	var goneToolItems: MutableList<Int> = ArrayList()
		private set

	/**
	 * Gesture mode is read on each access, and each access builds a new list. For example, visible
	 * [eraser, pen, shape] in gesture mode reads as [pen], and outside gesture mode it reads
	 * unchanged.
	 */
	val filteredVisibleToolItems: ArrayList<Int>
		get() = ArrayList<Int>().apply {
			val isGestureMode = GestureConfig.isGestureMode()
			visibleToolItems.forEach { tool ->
				if (!(isGestureMode && (tool == ToolMode.toolMode_eraser.value || tool == ToolMode.toolMode_shape.value))) {
					this.add(tool)
				}
			}
		}

	val filteredGoneToolItems: ArrayList<Int>
		get() = ArrayList<Int>().apply {
			val isGestureMode = GestureConfig.isGestureMode()
			goneToolItems.forEach { tool ->
				if (!(isGestureMode && (tool == ToolMode.toolMode_eraser.value || tool == ToolMode.toolMode_shape.value))) {
					this.add(tool)
				}
			}
		}

	// The getter and setter forms the toolbar files call
	@JvmName("visibleToolItemsNow") fun getVisibleToolItems(): MutableList<Int> = visibleToolItems
	@JvmName("goneToolItemsNow") fun getGoneToolItems(): MutableList<Int> = goneToolItems
	@JvmName("filteredGoneToolItemsNow") fun getFilteredGoneToolItems(): ArrayList<Int> = filteredGoneToolItems
	@JvmName("visiblePenCountSet") fun setVisiblePenCount(count: Int) { visiblePenCount = count }
	@JvmName("visiblePenCountNow") fun getVisiblePenCount(): Int = visiblePenCount

	/**
	 * position indexes the hidden list, and an index out of range throws
	 * IndexOutOfBoundsException. The tool goes to the end of the visible list, and nothing is
	 * saved, so the caller must call save.
	 */
	fun showToolItem(position: Int) {
		val movedTool = goneToolItems[position]
		goneToolItems.removeAt(position)
		visibleToolItems.add(movedTool)
	}

	/**
	 * The hidden tool goes to the front of the hidden list, so the most recently hidden tool comes
	 * first. It does not save.
	 */
	fun hideToolItem(position: Int) {
		val movedTool = visibleToolItems[position]
		visibleToolItems.removeAt(position)
		goneToolItems.add(0, movedTool)
	}

	fun save() {
		// The folder the file below is written in (the user's), which may not exist yet at start.
		val storagePath = StoragePaths.userFilesPath
		val folder = File(storagePath)
		if (!folder.exists()) {
			folder.mkdirs()
		}
		val toolManagementConfigPath = StoragePaths.getToolManagementConfigPath()
		val gsonBuilder = GsonBuilder()
		// Writes only the fields marked @Expose: the pen count and the two lists.
		gsonBuilder.excludeFieldsWithoutExposeAnnotation()
		val gson: Gson = gsonBuilder.create()
		try {
			val createWriter = FileStorage.createWriter(FileStorage.rootDir, toolManagementConfigPath)
			// The inner finally closes the writer even when toJson or flush throws. The outer
			// catch also covers a failure in createWriter.
			try {
				gson.toJson(this, createWriter)
				createWriter.flush()
			} finally {
				createWriter.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	fun setToolItems(visibleItems: ArrayList<Int>, goneItems: ArrayList<Int>) {
		visibleToolItems.clear()
		goneToolItems.clear()
		// The pen count is reset to 9 on every call, whatever lists are passed in.
		visiblePenCount = 9
		visibleToolItems.addAll(visibleItems)
		goneToolItems.addAll(goneItems)
		save()
	}

	/**
	 * Keeps only each pair's Int, in list order, and ignores the Long. The hidden list is left as
	 * it is.
	 */
	fun setVisibleToolItemsOrdered(orderedList: List<Pair<Long, Int>>) {
		visibleToolItems.clear()
		orderedList.forEach {
			visibleToolItems.add(it.second)
		}
		save()
	}

	/**
	 * The tool modes the more-tools control offers: the tools kept off the toolbar (the first
	 * commit's balloon listed its rows by this name too).
	 */
	fun getVisibleToolModes(): MutableList<Int> = filteredGoneToolItems
}
