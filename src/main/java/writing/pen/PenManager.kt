/*
 * Keeps the app-wide drawing tool state in one singleton. This covers the pen list and shape
 * settings, which are loaded from and saved to JSON files, and the selected tool mode. It also
 * holds the drawing values (line style, width, colors, fill) copied from the chosen pen or shape,
 * and a map of weakly held view listeners. initialize has to run first, because it loads both
 * lists and seeds ToolState's ball pen, highlighter and line style values from the pens. The
 * select methods set toolMode, clear masking and record the tool type through ToolState.setMode,
 * then tell the registered views through notifyListenersReset. ConfigManager's
 * hide-all-annotations setting switches to the laser and makes most other select methods refuse.
 */
package writing.pen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.ArrayMap
import android.view.View
import app.colorpicker.RecentColorStore
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.PenListTypeAdapterForSerialize
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.ShapeListTypeAdapterForSerialize
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.control.ViewMetrics
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing.model.StoragePaths
import app.drawing.model.ToolMode
import drawing.PenItem
import drawing.ShapeItem
import app.drawing2.PageRect
import app.settings.ConfigManager
import geometry.FileStorage
import java.io.File
import java.io.FileReader
import java.io.Writer
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.ArrayList

object PenManager {
    /**
     * Loaded by initialize and written by savePens. pens, penCount and every index lookup read
     * through it, so replacing it changes which pen each stored index refers to.
     */
    @JvmField
    public var penList: PenToolSettings = PenToolSettings()

    @JvmStatic
    public var shapeSettings: ShapeSettings = ShapeSettings()

    /**
     * Set only by selectPen after its range check. getHighlighterStyle and getPenStyle use it as
     * their fallback index.
     */
    @JvmStatic
    public var selectedIndex: Int = 0

    /**
     * The chosen tool. forceEraser can override it in currentToolMode without changing it, so
     * clearing forceEraser returns to this tool.
     */
    @JvmStatic
    public var toolMode: ToolMode = ToolMode.toolMode_ballPen

    @JvmStatic
    public var lineStyle: Int = LineStyle.LINE.value

    @JvmStatic
    public var shapeType: ShapeType = ShapeType.shape

    /**
     * While true, currentToolMode and isEraserMode report the eraser whatever toolMode holds. The
     * select methods that compare against currentToolMode then see the eraser too.
     */
    @JvmStatic
    public var forceEraser: Boolean = false

    @JvmStatic
    @get:JvmName("fillEnabledValue")
    public var fillEnabled: Boolean = false

    @JvmStatic
    public var maskingEnabled: Boolean = false

    @JvmStatic
    public var stickerName: String? = null

    @JvmStatic
    public var stickerSource: PageRect? = null

    @JvmStatic
    public var stickerBitmap: Bitmap? = null

    /**
     * Kept in the pen's own units. currentPenWidthPx and the style fallbacks multiply it by
     * ViewMetrics.density, e.g. 1.5 at density 2.0 gives 3.0.
     */
    @JvmStatic
    public var penWidth: Float = 1.5f

    @JvmStatic
    public var strokeColor: Int = Color.argb(1.0f, 0.0f, 0.0f, 0.0f)

    /**
     * selectPen resets this to 0, and selectShapeTool copies it from the stored shape.
     */
    @JvmStatic
    public var fillColor: Int = Color.argb(0.0f, 0.0f, 0.0f, 0.0f)

    /**
     * Each key is a new WeakReference, and WeakReference compares by identity. Entries can
     * therefore only be found by iterating and comparing referents, as addViewListener and
     * removeViewListener do. Entries for collected views stay in the map until the next
     * addViewListener call prunes them.
     */
    @JvmStatic
    val viewListeners: ArrayMap<WeakReference<View?>, PenToolListener?> = ArrayMap<WeakReference<View?>, PenToolListener?>()

    /**
     * Reads penList's list on each access, so it follows a reloaded penList.
     */
    @get:JvmName("penCountValue")
    public val penCount: Int
        get() = pens.size

    @get:JvmName("pensValue")
    public val pens: MutableList<PenItem>
        get() = this.penList.getPens()

    public val shapeItem: ShapeItem
        get() = this.shapeSettings.shapeItem

    @get:JvmName("currentToolModeValue")
    public val currentToolMode: ToolMode
        get() = if (forceEraser) ToolMode.toolMode_eraser else toolMode

    // The accessor forms most callers use.
    public fun getPenCount(): Int = penCount

    public fun getPens(): MutableList<PenItem> = pens

    public fun getPen(index: Int): PenItem? = getPenAt(index)

    public fun getCurrentToolMode(): ToolMode = currentToolMode

    public fun getPenStrokeScale(): Float = penStrokeScale

    public fun getFillEnabled(): Boolean = fillEnabled

    /** The tool chosen on the toolbar, whether or not the eraser is forced over it. */
    public val savedToolMode: ToolMode
        get() = toolMode

    /**
     * Before adding, drops entries whose view was collected and any earlier entry for the same
     * view, so each live view keeps at most one listener.
     */
    public fun addViewListener(view: View?, listener: PenToolListener?) {
        // Keys are collected first and removed after the loop, so the map is not changed while its
        // iterator is open.
        val staleRefs = ArrayList<WeakReference<View?>>()
        val entries = viewListeners.entries.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            val ref = entry.key
            if (ref.get() == null || ref.get() == view) {
                staleRefs.add(entry.key)
            }
        }
        for (staleRef in staleRefs) {
            viewListeners.remove(staleRef)
        }
        viewListeners.put(WeakReference<View?>(view), listener)
    }

    /**
     * Removes only the first entry whose referent equals view. With a null view, that is the first
     * entry whose view has been collected.
     */
    public fun removeViewListener(view: View?) {
        var key: WeakReference<View?>? = null
        val entries = viewListeners.entries.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            if (entry.key.get() == view) {
                key = entry.key
                break
            }
        }
        if (key != null) {
            viewListeners.remove(key)
        }
    }

    /**
     * Calls onDismiss on each listener whose view is still alive. Null listeners and collected
     * views are skipped.
     */
    public fun notifyListenersRefresh() {
        for ((key, value) in viewListeners.entries) {
            if (key.get() != null) {
                value?.onDismiss()
            }
        }
    }

    /**
     * Calls onUndo on each live listener. The select methods come here either always or when their
     * notifyListeners flag is true.
     */
    public fun notifyListenersReset() {
        for ((key, value) in viewListeners.entries) {
            if (key.get() != null) {
                value?.onUndo()
            }
        }
    }

    /**
     * Runs in order: make the config directory, copy a default pen list from assets if none
     * exists, load and check the pens, then load the shape settings. Only after that are
     * ToolState's ball pen, highlighter and line style seeded from the loaded pens.
     */
    public fun initialize(context: Context) {
        val configDir: String = StoragePaths.getResolvedPath("Configures")
        val penListPath: String = StoragePaths.getPenListPath()
        val configDirFile = File(configDir)
        val penListFile = File(penListPath)
        if (!configDirFile.exists()) {
            configDirFile.mkdirs()
        }
        // Only a missing file gets the asset copy. An existing file that cannot be read is handled
        // by the parse fallback below.
        if (!penListFile.exists()) {
            FileStorage.copyAsset(context, String.format("Defaults/WritingView"), "DefaultPens.json", configDir, penListPath)
        }
        val savedPenListPath: String = StoragePaths.getPenListPath()
        val existingPenListFile: File = androidx.activity.ValueUtils.createFile(savedPenListPath, "fileName", savedPenListPath)
        // If there is still no regular file here, the default pens are built in memory and not
        // saved.
        if (!existingPenListFile.isFile || !existingPenListFile.exists()) {
            addDefaultPens()
        } else {
            var reader = FileReader(savedPenListPath)
            var gson: Gson = GsonBuilder()
                    .registerTypeAdapter(
                            PenToolSettings::class.java as Type,
                            PenListTypeAdapterForSerialize()
                    )
                    .create()
            try {
                penList = gson.fromJson(
                        reader,
                        PenToolSettings::class.java
                )
                // The conversion runs only when this flag is true, and the file is rewritten only
                // if at least one pen was changed.
                val hasInvalidPens = androidx.appcompat.app.u_2.g
                if (hasInvalidPens) {
                    // turn fountain pens into ball pens, looking at the first ten pens only
                    var needsFix = false
                    val pens = penList.getPens()
                    var idx = 0
                    for (pen in pens) {
                        if (pen.getPenType() === PenType.fountain) {
                            pen.setPenType(PenType.ballPen)
                            needsFix = true
                        }
                        idx++
                        if (idx >= 10) {
                            break
                        }
                    }
                    if (needsFix) {
                        savePens()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                addDefaultPens()
                savePens()
            } finally {
                // Closes the reader whether parsing succeeded or failed.
                reader.close()
            }
            // Covers a file that parsed to an empty list. Defaults are added and saved so that pen
            // indices have pens to point at.
            if (penCount <= 0) {
                addDefaultPens()
                savePens()
            }
            // Restores the last active pen index without notifying listeners. selectPen ignores it
            // if it is out of range for the loaded list.
            selectPen(ToolState.getActiveIndex(), false)
        }
        val shapeListPath: String = StoragePaths.getShapeListPath()
        val existingShapeListFile: File = androidx.activity.ValueUtils.createFile(shapeListPath, "fileName", shapeListPath)
        // A missing shape file leaves shapeSettings at its defaults. A failed parse writes the
        // current in-memory settings over the file.
        if (existingShapeListFile.isFile && existingShapeListFile.exists()) {
            var reader = FileReader(shapeListPath)
            var gson: Gson = GsonBuilder()
                    .registerTypeAdapter(
                            PenToolSettings::class.java as Type,
                            ShapeListTypeAdapterForSerialize()
                    )
                    .create()
            try {
                shapeSettings = gson.fromJson(
                        reader,
                        ShapeSettings::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
                saveShapes()
            } finally {
                reader.close()
            }
        }
        // Finds the first ball pen, highlighter and masking pen in one pass and stops once all
        // three are found. For pens [fountain, ballPen, highlighter], the ball pen index is 1 and
        // the highlighter index is 2; with no masking pen the loop runs to the end.
        var firstBallPenIndex: Int? = null
        var firstBallPenItem: PenItem? = null
        var firstHighlighterIndex: Int? = null
        var firstMaskingIndex: Int? = null
        for (idx in 0 until pens.size) {
            val item = pens.get(idx)
            if (firstBallPenIndex == null && item.getPenType() === PenType.ballPen) {
                firstBallPenIndex = idx
                firstBallPenItem = item
            }
            if (firstHighlighterIndex == null && item.getPenType() === PenType.highlighter) {
                firstHighlighterIndex = idx
            }
            if (firstMaskingIndex == null && item.getPenType() === PenType.masking) {
                firstMaskingIndex = idx
            }
            if (firstBallPenIndex != null && firstHighlighterIndex != null && firstMaskingIndex != null) {
                break
            }
        }
        // With no ball pen the index falls back to 0 and the line style to LINE. With no
        // highlighter, that index also falls back to 0.
        ToolState.setBallPenIndex(if (firstBallPenIndex != null) firstBallPenIndex else 0)
        ToolState.setLineStyle(if (firstBallPenItem != null) firstBallPenItem.getLineStyle() else LineStyle.LINE.value)
        if (firstHighlighterIndex != null) {
            ToolState.setHighlighterIndex(firstHighlighterIndex)
        } else {
            ToolState.setHighlighterIndex(0)
        }
        // With annotations hidden, the laser becomes the starting tool and no listeners are
        // notified.
        if (ConfigManager.getIsHideAllAnnotations()) {
            selectLaserTool(false)
        }
    }

    /**
     * Writes penList as JSON to the pen list path using the registered adapter. writer.use closes
     * the file even if toJson throws, and write errors are only printed.
     */
    @JvmStatic
    public fun savePens() {
        val outputPath: String = StoragePaths.getPenListPath()
        var gson: Gson = GsonBuilder()
                .registerTypeAdapter(
                        PenToolSettings::class.java as Type,
                        PenListTypeAdapterForSerialize()
                )
                .create()
        try {
            var writer: Writer = FileStorage.createWriter(outputPath)
            writer.use {
                gson.toJson(penList, writer)
                writer.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works like savePens, but writes shapeSettings to the shape list path.
     */
    public fun saveShapes() {
        val outputPath: String = StoragePaths.getShapeListPath()
        var gson: Gson = GsonBuilder()
                .registerTypeAdapter(
                        PenToolSettings::class.java as Type,
                        ShapeListTypeAdapterForSerialize()
                )
                .create()
        try {
            var writer: Writer = FileStorage.createWriter(outputPath)
            writer.use {
                gson.toJson(shapeSettings, writer)
                writer.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range index. With 3 pens, index 3 passes the
     * test 2 < 3 and gives null.
     */
    public fun getPenAt(index: Int): PenItem? {
        if (index < 0) {
            return null
        }
        if (penCount - 1 < index) {
            return null
        }
        return pens.get(index)
    }

    /**
     * Returns before changing anything when this tool is already active, so ToolState's previous
     * mode is not overwritten by the same tool. It also refuses while annotations are hidden; the
     * text box, sticky note, eraser and lasso methods below follow the same pattern.
     */
    public fun selectImageTool() {
        if (isAddImageMode()) {
            return
        }
        if (ConfigManager.getIsHideAllAnnotations()) {
            return
        }
        toolMode = ToolMode.toolMode_addImage
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.Image)
        notifyListenersReset()
    }

    public fun selectTextBoxTool() {
        if (isTextBoxMode()) {
            return
        }
        if (ConfigManager.getIsHideAllAnnotations()) {
            return
        }
        toolMode = ToolMode.toolMode_addTextbox
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.TextBox)
        notifyListenersReset()
    }

    public fun selectStickyNoteTool() {
        if (isStickyNoteMode()) {
            return
        }
        if (ConfigManager.getIsHideAllAnnotations()) {
            return
        }
        toolMode = ToolMode.toolMode_addStickynote
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.StickyNote)
        notifyListenersReset()
    }

    /**
     * Also returns early while forceEraser is set, because isEraserMode is then true.
     */
    public fun selectEraserTool() {
        if (isEraserMode()) {
            return
        }
        if (ConfigManager.getIsHideAllAnnotations()) {
            return
        }
        toolMode = ToolMode.toolMode_eraser
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.Eraser)
        notifyListenersReset()
    }

    public fun selectLasoTool() {
        if (isLasoMode()) {
            return
        }
        if (ConfigManager.getIsHideAllAnnotations()) {
            return
        }
        toolMode = ToolMode.toolMode_laso
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.Laso)
        notifyListenersReset()
    }

    /**
     * Unlike most tools it does not check the hidden-annotations setting, since that setting
     * switches to it. Returns true only when the tool actually changed.
     */
    public fun selectLaserTool(notifyListeners: Boolean): Boolean {
        if (isLaserMode()) {
            return false
        }
        toolMode = ToolMode.toolMode_laser
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.Laser)
        if (notifyListeners) {
            notifyListenersReset()
        }
        return true
    }

    /**
     * Does not check the hidden-annotations setting. The sticker bitmap, name and source come from
     * setStickerData.
     */
    public fun selectStickerTool(notifyListeners: Boolean) {
        if (isStickerMode()) {
            return
        }
        toolMode = ToolMode.toolMode_sticker
        maskingEnabled = false
        ToolState.setMode(ToolState.ToolType.Sticker)
        if (notifyListeners) {
            notifyListenersReset()
        }
    }

    /**
     * Copies the stored shape's type, line style, width and colors into the current drawing values
     * and turns fill off, so drawing uses the shape settings rather than the last pen's.
     */
    public fun selectShapeTool() {
        if (isShapeMode()) {
            return
        }
        toolMode = ToolMode.toolMode_shape
        maskingEnabled = false
        shapeType = shapeSettings.shapeItem.getShapeType()
        ToolState.setMode(ToolState.ToolType.ShapeTool)
        val mode: ToolMode = toolMode
        val style = shapeItem.getLineStyle()
        val width = shapeItem.getWidth()
        val stroke = shapeItem.getStrokeColor()
        val fill = shapeItem.getFillColor()
        toolMode = mode
        lineStyle = style
        penWidth = width
        strokeColor = stroke
        fillColor = fill
        fillEnabled = false
        notifyListenersReset()
    }

    /**
     * Copies the chosen pen's mode, line style, width, color and fill flag into the current
     * drawing values, records it as selected and updates ToolState through applyPenIndex. An
     * out-of-range index changes nothing beyond the laser switch.
     */
    public fun selectPen(index: Int, notifyListeners: Boolean) {
        // Switching here first means that an out-of-range index, which returns below, still leaves
        // the laser active while annotations are hidden.
        if (ConfigManager.getIsHideAllAnnotations()) {
            selectLaserTool(false)
        }
        if (index < 0) {
            return
        }
        if (index >= penCount) {
            return
        }
        selectedIndex = index
        val penType = pens.get(index).getPenType()
        val mode: ToolMode = ToolMode.fromDrawingMode(penType)
        val style = pens.get(index).getLineStyle()
        val width = pens.get(index).getWidth()
        val color = pens.get(index).getColor()
        val penFillEnabled = pens.get(index).getFillEnabled()
        toolMode = mode
        lineStyle = style
        penWidth = width
        strokeColor = color
        // Pens draw with no fill color, even though their fillEnabled flag is copied.
        fillColor = 0
        fillEnabled = penFillEnabled
        applyPenIndex(index, true)
        // Needed a second time because the assignments above replaced toolMode with the pen's
        // mode.
        if (ConfigManager.getIsHideAllAnnotations()) {
            selectLaserTool(false)
        }
        if (notifyListeners) {
            notifyListenersReset()
        }
    }

    /**
     * Selects the tool that ToolState records as previous. Each selection records the current tool
     * as previous, so repeated calls toggle between two tools. For example, with Eraser current
     * and Pen previous, one call selects the active pen and the next selects the eraser again.
     * Image maps back to the active pen.
     */
    public fun reselectCurrentTool() {
        when (ToolState.getPreviousMode()) {
            ToolState.ToolType.Pen, ToolState.ToolType.Image -> selectPen(ToolState.getActiveIndex(), true)
            ToolState.ToolType.TextBox -> selectTextBoxTool()
            ToolState.ToolType.Eraser -> selectEraserTool()
            ToolState.ToolType.Laso -> selectLasoTool()
            ToolState.ToolType.Laser -> selectLaserTool(true)
            ToolState.ToolType.Sticker -> selectStickerTool(true)
            ToolState.ToolType.StickyNote -> selectStickyNoteTool()
            ToolState.ToolType.ShapeTool -> selectShapeTool()
            else -> {}
        }
    }

    /**
     * Outside shape mode it first selects the active pen and notifies listeners. The type is
     * stored in either case.
     */
    public fun changeShapeType(type: ShapeType) {
        if (!isShapeMode()) {
            selectPen(ToolState.getActiveIndex(), true)
        }
        shapeType = type
    }

    /**
     * Sets toolMode directly, without ToolState.setMode or listener calls, so ToolState's current
     * mode and the views are not updated here. A null fileName is stored as an empty string.
     */
    public fun setStickerData(bitmap: Bitmap, path: String?, fileName: String?, source: PageRect?) {
        stickerBitmap = bitmap
        stickerName = if (fileName != null) fileName else ""
        toolMode = ToolMode.toolMode_sticker
        stickerSource = source
    }

    /**
     * Its effect is to clear maskingEnabled. applyPenIndex calls it when a masking pen is chosen
     * while masking is on.
     */
    public fun activatePenTool() {
        isPenMode()
        maskingEnabled = false
    }

    /**
     * The eraser width from penList scaled by ViewMetrics.density, e.g. 10 at density 3.0 gives
     * 30.
     */
    @get:JvmName("penStrokeScaleValue")
    public val penStrokeScale: Float
        get() = penList.getEraserWidth() * ViewMetrics.density

    public val currentPenWidthPx: Float
        get() = penWidth * ViewMetrics.density

    /**
     * Stores the index as ToolState's active index and adds the pen's color, made opaque, to the
     * recent colors. getOrNull stops the color lookup from throwing on a bad index. The pen's type
     * then decides which remembered slot is updated.
     */
    public fun applyPenIndex(index: Int, setActive: Boolean) {
        if (setActive) {
            // setMode also moves the prior tool type into ToolState's previous mode.
            ToolState.setMode(ToolState.ToolType.Pen)
        }
        ToolState.setActiveIndex(index)
        val penColor = pens.getOrNull(index)?.getColor()
        if (penColor != null) {
            RecentColorStore.add(ViewMetrics.toOpaqueColor(penColor))
        }
        if (index < 0) {
            return
        }
        if (index >= penCount) {
            return
        }
        when (pens.get(index).getPenType()) {
            PenType.ballPen -> {
                ToolState.setBallPenIndex(index)
                ToolState.setLineStyle(pens.get(index).getLineStyle())
            }
            // Fountain pens share the ball pen slot but leave the stored line style unchanged.
            PenType.fountain -> {
                ToolState.setBallPenIndex(index)
            }
            PenType.masking -> {
                if (maskingEnabled) {
                    activatePenTool()
                }
            }
            else -> {
                ToolState.setHighlighterIndex(index)
            }
        }
    }

    /**
     * Appends six pens (two ball pens, a fountain pen, two highlighters and a masking pen) to
     * whatever penList already holds. It does not select, notify or save; callers save when the
     * file must change.
     */
    public fun addDefaultPens() {
        addPen(PenType.ballPen, 1.0f, Color.argb(1.0f, 0.0f, 0.0f, 0.0f), false, 0, 0, false, false, false)
        addPen(PenType.ballPen, 1.5f, Color.argb(1.0f, 0.9f, 0.2f, 0.2f), false, 0, 0, false, false, false)
        addPen(PenType.fountain, 2.0f, Color.argb(1.0f, 0.9f, 0.6f, 0.2f), false, 0, 0, false, false, false)
        addPen(
                PenType.highlighter,
                10.0f,
                Color.argb(1.0f, 0.9f, 0.2f, 0.2f),
                false,
                0,
                0,
                false,
                false,
                false
        )
        addPen(
                PenType.highlighter_squre,
                20.0f,
                Color.argb(1.0f, 0.9f, 0.2f, 0.2f),
                false,
                0,
                0,
                false,
                false,
                false
        )
        addPen(
                PenType.masking,
                20.0f,
                Color.argb(1.0f, 0.9f, 0.2f, 0.2f),
                false,
                0,
                0,
                false,
                false,
                false
        )
    }

    /**
     * Builds a PenItem from these values and appends it, so the new pen always takes the last
     * index.
     */
    public fun addPen(
            mode: PenType,
            width: Float,
            color: Int,
            fillEnabled: kotlin.Boolean,
            fillColor: kotlin.Int,
            fadeType: kotlin.Long,
            select: kotlin.Boolean,
            notifyListeners: kotlin.Boolean,
            save: kotlin.Boolean
    ) {
        val newPen: PenItem = PenItem(
                mode.value,
                color,
                width,
                fillEnabled,
                fillColor,
                fadeType
        )
        pens.add(newPen)
        val newIndex: Int = pens.lastIndex
        if (select) {
            // When selecting, listeners get either onUndo from selectPen or onDashTypeChanged
            // below, never both.
            selectPen(newIndex, !notifyListeners)
        }
        if (notifyListeners) {
            for ((key, value) in viewListeners.entries) {
                if (key.get() != null) {
                    value?.onDashTypeChanged(newIndex)
                }
            }
        }
        if (save) {
            savePens()
        }
    }

    /**
     * Requires both the sticker tool and the sticker item's enabled flag, whereas isStickerMode
     * checks the tool only.
     */
    public fun isStickerActive(): Boolean {
        return currentToolMode === ToolMode.toolMode_sticker && androidx.activity.ActivityUtils.createStickerItem().isStickerEnabled()
    }

    public fun isStickyNoteMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_addStickynote
    }

    public fun isEraserMode(): Boolean {
        if (forceEraser) {
            return true
        }
        return currentToolMode === ToolMode.toolMode_eraser
    }

    public fun isAddImageMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_addImage
    }

    public fun isLaserMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_laser
    }

    public fun isLasoMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_laso
    }

    /**
     * True for the six drawing pen modes listed here. The eraser, shape, laser, lasso and insert
     * tools give false.
     */
    public fun isPenMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_ballPen ||
                currentToolMode === ToolMode.toolMode_highlighter ||
                currentToolMode === ToolMode.toolMode_fountain ||
                currentToolMode === ToolMode.toolMode_pencil ||
                currentToolMode === ToolMode.toolMode_masking ||
                currentToolMode === ToolMode.toolMode_highlighter_squre
    }

    public fun isShapeMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_shape
    }

    public fun isStickerMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_sticker
    }

    public fun isTextBoxMode(): Boolean {
        return currentToolMode === ToolMode.toolMode_addTextbox
    }

    /**
     * Counts the sticker only when isStickerActive, not just when the sticker tool is selected.
     */
    public fun isInsertMode(): Boolean {
        return isTextBoxMode() ||
                isAddImageMode() ||
                isStickerActive() ||
                isStickyNoteMode()
    }

    /**
     * Uses the remembered highlighter pen when its index is in range, taking its width as stored
     * and always the LINE style. Otherwise it falls back to the current drawing values, with the
     * width scaled by density.
     */
    public fun getHighlighterStyle(): RecentPenToolInfo {
        if (ToolState.getHighlighterIndex() >= 0 && ToolState.getHighlighterIndex() < penCount) {
            return RecentPenToolInfo(
                    pens.get(ToolState.getHighlighterIndex()).getWidth(),
                    ToolState.getHighlighterIndex(),
                    LineStyle.LINE.value,
                    pens.get(ToolState.getHighlighterIndex()).getColor()
            )
        }
        return RecentPenToolInfo(penWidth * ViewMetrics.density, selectedIndex, LineStyle.LINE.value, strokeColor)
    }

    /**
     * Follows the same pattern with the remembered ball pen, but the line style comes from
     * ToolState in both branches.
     */
    public fun getPenStyle(): RecentPenToolInfo {
        if (ToolState.getBallPenIndex() >= 0 && ToolState.getBallPenIndex() < penCount) {
            return RecentPenToolInfo(
                    pens.get(ToolState.getBallPenIndex()).getWidth(),
                    ToolState.getBallPenIndex(),
                    ToolState.getLineStyle(),
                    pens.get(ToolState.getBallPenIndex()).getColor()
            )
        }
        return RecentPenToolInfo(penWidth * ViewMetrics.density, selectedIndex, ToolState.getLineStyle(), strokeColor)
    }

    // Names the writing fragment asks the tool state by.

    @JvmName("shapeTypeNow")
    public fun getShapeType(): ShapeType = shapeType

    public fun isLaserPen(): Boolean = isLaserMode()

    public fun isLassoMode(): Boolean = isLasoMode()

    /** The lasso is the tool that selects objects. */
    public fun isSelectMode(): Boolean = isLasoMode()

    /** Pages take no edits while all annotations are hidden. */
    public fun isReadOnly(): Boolean = app.settings.ConfigManager.isHideAllAnnotations()

    /** Whether the tool draws or erases on the page (pens, shapes, eraser). */
    public fun isDrawingToolActive(): Boolean = isPenMode() || isShapeMode() || isEraserMode()

    /** Switches to the tool used before the current one. */
    public fun selectAlternateTool() {
        reselectCurrentTool()
    }

    /** Tells the tool views that pen input was switched on or off. */
    public fun onPenModeToggled() {
        // As the switch to gesture mode does: the toolbars lay their pens out for the new mode.
        notifyListenersReset()
    }
}
