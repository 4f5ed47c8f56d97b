/*
 * Holds the app's settings objects as one process-wide singleton. On first access, the init block
 * runs load(), which reads each holder from its own JSON file under the platform settings
 * directory. When a file is missing or fails to parse, that holder falls back to a freshly
 * constructed default. Computed properties combine those holders with ViewMetrics screen data, for
 * example to clamp the popup note sizes to the screen or to decide whether the floating pen
 * toolbar is used. Setters write through to the holders, and some of them save at once. The long
 * tail of aliases exposes the same values under other names and always reads the holder that is
 * current at call time.
 */
package app.settings

import android.graphics.Bitmap
import android.graphics.PointF
import android.util.SizeF
import app.control.ViewMetrics
import app.drawing.model.StoragePaths
import app.drawing.model.ToolMode
import com.belvirix.flexcilnote.activities.configs.writing.JBelvirixUIConfigAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import debug.DebugFlags
import app.filemanager.option.AnnotationTool
import app.filemanager.option.InputMode
import app.filemanager.option.PrivacyLevel
import app.filemanager.option.SideContentType
import app.filemanager.option.ViewMode

object ConfigManager {
    /**
     * Checks hasPopupNoteSize() first and resets the layout when no size is stored. It then picks
     * the landscape or portrait position by the current orientation, so each orientation keeps its
     * own saved point.
     */
    val popupNotePosition: PointF
        get() {
            if (!toolSettings.hasPopupNoteSize()) {
                toolSettings.resetPopupNoteLayout()
            }
            return if (ViewMetrics.isLandscape()) {
                toolSettings.getPopupNotePosLandScape()
            } else {
                toolSettings.getPopupNotePosPortrait()
            }
        }

    /**
     * Runs the same reset check as popupNotePosition, then copies the stored width and height into
     * a new SizeF before bounding it.
     */
    val popupNoteSize: SizeF
        get() {
            if (!toolSettings.hasPopupNoteSize()) {
                toolSettings.resetPopupNoteLayout()
            }
            var sizeF =
                SizeF(toolSettings.getPopupNoteSize().width, toolSettings.getPopupNoteSize().height)

            // Shrink to the screen width, keeping the aspect ratio
            val screenWidth = ViewMetrics.screenSize.width.toFloat()
            // Example: a stored size of 1200 x 900 on an 800-wide screen gives 800 x 600. The test
            // for a width above 1 keeps the division by the width away from zero and tiny widths.
            // There is no separate bound on the height, so it only shrinks in proportion to the
            // width.
            if (sizeF.width > screenWidth && sizeF.width > 1.0f) {
                sizeF = SizeF(screenWidth, screenWidth * (sizeF.height / sizeF.width))
            }
            return sizeF
        }

    /**
     * This getter and the two side-menu getters below delegate to toolSettings on every read, so
     * they follow whichever holder load() last installed.
     */
    val sideAnnoFilterType: AnnotationTool
        get() {
            return toolSettings.getSideAnnofilterType()
        }

    val sideMaskingFilterType: PrivacyLevel
        get() {
            return toolSettings.getSideMaskingfilterType()
        }

    val sideMenuContentType: SideContentType
        get() {
            return toolSettings.getSideMenuContentType()
        }

    val splitPopupNoteSize: SizeF
        get() {
            // A width of zero or less counts as unset. In that case a default of max(max popup
            // width, 40% of the screen width) by the full screen height is written into
            // toolSettings. Example: a 2000 x 1200 screen with a max popup width of 600 gives
            // max(600, 800) = 800 x 1200.
            if (toolSettings.getSplitPopupNoteSize().width <= 0.0f) {
                toolSettings.setSplitPopupNoteSize(
                    SizeF(
                        Math.max(ViewMetrics.getMaxPopupWidth().toFloat(), ViewMetrics.screenSize.width * 0.4f),
                        ViewMetrics.screenSize.height.toFloat()
                    )
                )
            }
            // The size is read back after the default may have been written. The stored height is
            // returned unchanged in every branch below; only the width is bounded.
            val sizeF =
                SizeF(toolSettings.getSplitPopupNoteSize().width, toolSettings.getSplitPopupNoteSize().height)
            val height = toolSettings.getSplitPopupNoteSize().height
            
            // ? 꽉 차있는지 확인하여 크기 스스로 조정하게.
            if (ViewMetrics.screenSize.width - ViewMetrics.getMaxPopupWidth() < sizeF.width) {
                // Caps the width at the screen width minus one max popup width. Example: a
                // 2000-wide screen, a max popup width of 600 and a stored width of 1500 give 1400.
                return SizeF((ViewMetrics.screenSize.width - ViewMetrics.getMaxPopupWidth()).toFloat(), height)
            }
            // A width below the max popup width is raised to it. When the screen is narrower than
            // twice that width, the raised width is still held to the cap above.
            return if (sizeF.width < ViewMetrics.getMaxPopupWidth()) {
                // Example: on a 2000-wide screen with a max popup width of 600, a stored width of
                // 400 gives min(600, 1400) = 600. On a 1000-wide screen, a stored width of 300
                // gives min(600, 400) = 400.
                SizeF(Math.min(ViewMetrics.getMaxPopupWidth().toFloat(), (ViewMetrics.screenSize.width - ViewMetrics.getMaxPopupWidth()).toFloat()), height)
            } else {
                sizeF
            }
        }

    val floatingPenToolMinOffset: Float
        get() {
            // Always negative: 6 + 10 + 1 = 17 units, so a unitValue of 4 gives -68.
            // updateFloatingPenToolbarPos divides this by the screen width to get the lowest
            // allowed x ratio.
            return -(ViewMetrics.unitValue * 6 + ViewMetrics.unitValue * 10 + ViewMetrics.unitValue * 1)
        }

    val inputMode: InputMode
        get() {
            return toolSettings.getMode()
        }

    val viewMode: ViewMode
        get() {
            return toolSettings.getViewMode()
        }

    /**
     * ARGB_8888 keeps an alpha channel and takes four bytes per pixel.
     */
    val bitmapConfig: Bitmap.Config = Bitmap.Config.ARGB_8888

    var landingSettings: DisabledLandingSettings = DisabledLandingSettings()

    @JvmField
    var viewerSettings: ViewerSettings = ViewerSettings()

    var toolSettings: WritingUiConfig = WritingUiConfig()

    @JvmField
    var gestureSettings: GestureConfig = GestureConfig()

    var documentSettings: DocumentConfig = DocumentConfig()

    @JvmField
    var coverSettings: CoverConfig = CoverConfig()

    @JvmField
    var popupNoteSettings: AudioSettings = AudioSettings()

    var toolModeSettings: ToolItemConfig = ToolItemConfig()

    /**
     * This block runs after the property initializers above, because Kotlin initialises an object
     * in textual order. If it were moved above them, their default values would overwrite what
     * load() installed.
     */
    init {
        load()
    }

    /**
     * True only in gesture mode, with annotations not hidden, and with at least one of reference
     * links or annotation markers switched on.
     */
    val shouldShowLinkOrMarker: Boolean get() = !isHideAllAnnotations && isGestureMode && (viewerSettings.isShowReferenceLink() || viewerSettings.isShowAnnotationMarker())
    /**
     * Small screens and the compact layout always use the floating pen toolbar. Only a large
     * screen outside the compact layout consults the stored option.
     */
    val isFloatingPenToolEnabled: Boolean get() = !ViewMetrics.isLargeScreen || ViewMetrics.isCompactLayout() || toolSettings.getFloatingPenTool()

    val isGestureMode: Boolean get() = toolSettings.getMode() == InputMode.GESTURE
    val isHideAllAnnotations: Boolean get() = viewerSettings.isHideAllAnnotations()
    val isPenMode: Boolean get() = toolSettings.getMode() == InputMode.PEN
    /**
     * The vertical option only counts while the floating toolbar is in use; otherwise this is
     * false whatever is stored.
     */
    val isVerticalPenToolsEnabled: Boolean get() = if (!isFloatingPenToolEnabled) false else toolSettings.getVerticalPenTools()

    /**
     * Repeats one pattern per settings file: make sure the settings directory exists, resolve the
     * path, then parse the file if it is a regular file or keep a new default otherwise. A parse
     * exception is printed and the default is kept. Each holder is assigned at the end of its
     * section whether or not a file was read, so a completed call replaces all eight holders with
     * new objects, and references kept from before go stale. A FileReader that cannot be opened is
     * created outside the try, so that exception leaves load() before the later holders are
     * replaced.
     */
    fun load(): Unit {
        val defaultUiConfig = WritingUiConfig()
        
        var file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        var filePath = StoragePaths.getWritingUiSettingPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var uiConfig = defaultUiConfig
        if (file.isFile && file.exists()) {
            val builder = GsonBuilder()
            // Only the writing UI settings are read through the registered type adapter. The other
            // files are read by a plain Gson, which ignores @Expose.
            builder.registerTypeAdapter(WritingUiConfig::class.java, JBelvirixUIConfigAdapter())
            val gson = builder.create()
            val fileReader = FileReader(filePath)
            try {
                uiConfig = gson.fromJson(fileReader, WritingUiConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        toolSettings = uiConfig

        val defaultViewerSettings = ViewerSettings()
        
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getWritingViewSettingPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var viewerConfig = defaultViewerSettings
        if (file.isFile && file.exists()) {
            // This plain Gson reads every field present in the file, while ViewerSettings.save()
            // writes only the @Expose fields.
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                viewerConfig = gson.fromJson(fileReader, ViewerSettings::class.java)
                // Apply the lab smoothing preset stored in the viewer settings
                val labType = viewerConfig.getLabSmoothPType()
                // The stored preset maps to the smoothing flags: 1 gives level 6 without type-two
                // smoothing, 2 gives level 7 with it, and any other value, 0 included, gives level
                // 0 without it. min(10, x).coerceAtLeast(0) holds the level within 0..10. These
                // flags are set only after a successful parse, so a missing or unreadable file
                // leaves them as they were.
                if (labType == 1) {
                    DebugFlags.smoothLevel = Math.min(10, 6).coerceAtLeast(0)
                    DebugFlags.useTypeTwoSmoothing = false
                } else if (labType == 2) {
                    DebugFlags.smoothLevel = Math.min(10, 7).coerceAtLeast(0)
                    DebugFlags.useTypeTwoSmoothing = true
                } else {
                    DebugFlags.smoothLevel = Math.min(10, 0).coerceAtLeast(0)
                    DebugFlags.useTypeTwoSmoothing = false
                }
                DebugFlags.smoothDebugMode = false
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        viewerSettings = viewerConfig

        val defaultGestureConfig = GestureConfig()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        // The remaining sections read the gesture, document, cover, audio, landing and tool item
        // holders from the lasso, laser, eraser, audio recording, landing UI and tool management
        // paths, in that pairing.
        filePath = StoragePaths.getLassoConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var gestureConfig = defaultGestureConfig
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                gestureConfig = gson.fromJson(fileReader, GestureConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        gestureSettings = gestureConfig

        val defaultDocumentConfig = DocumentConfig()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getLaserConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var documentConfig = defaultDocumentConfig
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                documentConfig = gson.fromJson(fileReader, DocumentConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        documentSettings = documentConfig

        val defaultCoverConfig = CoverConfig()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getEraserConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var coverConfig = defaultCoverConfig
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                coverConfig = gson.fromJson(fileReader, CoverConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        coverSettings = coverConfig

        val defaultAudioSettings = AudioSettings()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getAudioRecordingConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var audioConfig = defaultAudioSettings
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                audioConfig = gson.fromJson(fileReader, AudioSettings::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        popupNoteSettings = audioConfig

        val defaultLandingSettings = DisabledLandingSettings()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getWritingLandingUiConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var landingConfig = defaultLandingSettings
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                landingConfig = gson.fromJson(fileReader, DisabledLandingSettings::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        }
        landingSettings = landingConfig

        val defaultToolItemConfig = ToolItemConfig()
        file = File(StoragePaths.getPlatformSettingPath())
        if (!file.exists()) {
            file.mkdirs()
        }
        filePath = StoragePaths.getToolManagementConfigPath()
        file = androidx.activity.ValueUtils.createFile(filePath, "fileName", filePath)
        var toolItemConfig = defaultToolItemConfig
        // The default list in the else branch is set only when no file is found. A file that
        // exists but fails to parse leaves the new ToolItemConfig as it was constructed.
        if (file.isFile && file.exists()) {
            val gson = Gson()
            val fileReader = FileReader(filePath)
            try {
                toolItemConfig = gson.fromJson(fileReader, ToolItemConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                fileReader.close()
            }
        } else {
            // No saved tool list yet: start with the default tool set
            toolItemConfig.setToolItems(
                ArrayList(
                    listOf(
                        ToolMode.toolMode_eraser.value,
                        ToolMode.toolMode_shape.value,
                        ToolMode.toolMode_laso.value,
                        ToolMode.toolMode_sticker.value,
                        ToolMode.toolMode_addStickynote.value,
                        ToolMode.toolMode_laser.value,
                        ToolMode.toolMode_addTextbox.value,
                        ToolMode.toolMode_addImage.value
                    )
                ),
                arrayListOf()
            )
        }
        toolModeSettings = toolItemConfig
    }

    /**
     * Saves through whichever ToolItemConfig load() installed last.
     */
    fun saveToolItems() { toolModeSettings.save() }

    fun setLastPopupNoteMode(mode: Int) {
        toolSettings.setLastPopupNoteMode(mode)
    }

    /**
     * Converts pixel coordinates to fractions of the screen size and saves them at once. x may go
     * below zero, down to the min offset divided by the screen width; y is held to 0..1 and x to
     * at most 1. Example: a 1000 x 800 screen with unitValue 4 gives minX = -0.068, so x = -100
     * (ratio -0.1) is stored as -0.068 and y = 400 as 0.5.
     */
    fun updateFloatingPenToolbarPos(x: Float, y: Float) {
        val negMargin = floatingPenToolMinOffset
        val screenW = ViewMetrics.screenSize.width
        val screenH = ViewMetrics.screenSize.height
        val minX = negMargin / screenW
        val ratioX = x / screenW
        val ratioY = y / screenH
        val ratio = android.graphics.PointF(ratioX, ratioY)
        if (ratio.x < minX) ratio.x = minX
        if (ratio.y < 0.0f) ratio.y = 0.0f
        if (ratio.x > 1.0f) ratio.x = 1.0f
        if (ratio.y > 1.0f) ratio.y = 1.0f
        toolSettings.setFloatingPenToolbarPosRatio(ratio)
        toolSettings.save()
    }

    fun setPopupNotePos(offsetX: Float, offsetY: Float) {
        toolSettings.setPopupNotePos(offsetX, offsetY)
    }

    // --- The names other files read the same settings under ---

    /** Callers reach the settings holder both as `ConfigManager` and as `ConfigManager.instance`. */
    val instance: ViewerSettings get() = viewerSettings
    /**
     * Each alias here reads its backing field on every call, so after load() it returns the new
     * holder rather than one captured earlier. The three audio names and popupNoteSettings are the
     * same object.
     */
    val audioNoteSettings: AudioSettings get() = popupNoteSettings
    val audioPlayerConfig: AudioSettings get() = popupNoteSettings
    val audioSettings: AudioSettings get() = popupNoteSettings
    val laserSettings: DocumentConfig get() = documentSettings
    val displaySettings: ViewerSettings get() = viewerSettings
    val config: WritingUiConfig get() = toolSettings
    val toolItemConfig: ToolItemConfig get() = toolModeSettings
    val toolbarConfig: ToolItemConfig get() = toolModeSettings

    /**
     * JvmName gives these functions JVM names distinct from the getters Kotlin generates for the
     * properties of the same name, which would otherwise clash.
     */
    @JvmName("viewerSettingsNow") fun getViewerSettings(): ViewerSettings = viewerSettings
    @JvmName("toolSettingsNow") fun getToolSettings(): WritingUiConfig = toolSettings
    @JvmName("toolModeSettingsNow") fun getToolModeSettings(): ToolItemConfig = toolModeSettings
    @JvmName("documentSettingsNow") fun getDocumentSettings(): DocumentConfig = documentSettings

    /** Annotation filter of the side menu. */
    val toolType: AnnotationTool get() = sideAnnoFilterType
    @JvmName("toolTypeNow") fun getToolType(): AnnotationTool = sideAnnoFilterType
    fun currentAnnotationTool(): AnnotationTool = sideAnnoFilterType

    /** Masking filter of the side menu. */
    val strokeMode: PrivacyLevel get() = sideMaskingFilterType
    @JvmName("strokeModeNow") fun getStrokeMode(): PrivacyLevel = sideMaskingFilterType
    fun getPrivacyLevel(): PrivacyLevel = sideMaskingFilterType
    /**
     * Writes the field directly and saves toolSettings at once, unlike setLastPopupNoteMode, which
     * only calls into toolSettings.
     */
    fun setMaskingLevel(level: PrivacyLevel) {
        toolSettings.sideMaskingfilterType = level
        toolSettings.save()
    }

    fun getShapeMode(): SideContentType = sideMenuContentType
    fun getSideContentType(): SideContentType = sideMenuContentType

    /** Toolbar view mode (full or simple). */
    val laserMode: ViewMode get() = viewMode
    @JvmName("laserModeNow") fun getLaserMode(): ViewMode = viewMode
    @JvmName("viewModeNow") fun getViewMode(): ViewMode = viewMode
    @JvmName("inputModeNow") fun getInputMode(): InputMode = inputMode

    fun getIsHideAllAnnotations(): Boolean = isHideAllAnnotations
    @JvmName("isHideAllAnnotationsNow") fun isHideAllAnnotations(): Boolean = isHideAllAnnotations
    @JvmName("isGestureModeNow") fun isGestureMode(): Boolean = isGestureMode

    /** The floating pen toolbar is used (the editor lays pens and tools out in it, not in the top bar). */
    val isPenInputEnabled: Boolean get() = isFloatingPenToolEnabled
    @JvmName("isPenInputEnabledNow") fun isPenInputEnabled(): Boolean = isFloatingPenToolEnabled
    fun getIsPenInputEnabled(): Boolean = isFloatingPenToolEnabled
    fun isPenModeActive(): Boolean = isPenMode
    @JvmName("isPenModeNow") fun isPenMode(): Boolean = isPenMode

    /** Only the stylus writes; fingers scroll. */
    fun getIsPenOnlyMode(): Boolean = viewerSettings.isUseStylus()
    /** The low-latency (front-buffer) drawing surface. */
    fun getIsHenaModeEnabled(): Boolean = viewerSettings.isUseLowLatencyView()
    fun isLowLatencyEnabled(): Boolean = viewerSettings.isUseLowLatencyView()
    fun isSnapToAxisEnabled(): Boolean = viewerSettings.isUseStraightAngleCorrection()

    /** The floating pen toolbar stands vertically (folded). */
    fun isStylusReady(): Boolean = isVerticalPenToolsEnabled
    /**
     * Returns the same value as floatingPenToolMinOffset, so it is always negative.
     */
    fun getNegativeMargin(): Float = floatingPenToolMinOffset
    /**
     * Takes pixel coordinates and stores them as the floating pen toolbar's clamped screen ratios,
     * saving at once.
     */
    fun recordTouchPoint(x: Float, y: Float) = updateFloatingPenToolbarPos(x, y)

    // Popup note layout
    @JvmName("popupNotePositionNow") fun getPopupNotePosition(): PointF = popupNotePosition
    /**
     * Returns the same orientation-dependent point as popupNotePosition, including its reset when
     * no layout is stored.
     */
    fun getOffsetPoint(): PointF = popupNotePosition
    @JvmName("popupNoteSizeNow") fun getPopupNoteSize(): SizeF = popupNoteSize
    fun getClampedPageSize(): SizeF = popupNoteSize
    /**
     * Returns the split popup size rather than popupNoteSize, so reading it may write a default
     * width into toolSettings.
     */
    fun getAdjustedSize(): SizeF = splitPopupNoteSize
    /**
     * This setter and the next two all forward to setPopupNotePos with the same arguments.
     */
    fun setPopupNotePosition(x: Float, y: Float) = setPopupNotePos(x, y)
    fun setPopupNoteOffset(x: Float, y: Float) = setPopupNotePos(x, y)
    fun recordScrollOffset(x: Float, y: Float) = setPopupNotePos(x, y)
    /**
     * Both of these pass the int to setLastPopupNoteMode unchanged.
     */
    fun setPopupDisplayMode(mode: Int) = setLastPopupNoteMode(mode)
    fun setToolModeIndex(mode: Int) = setLastPopupNoteMode(mode)

    /** Writes the pen toolbar's changed tool items. */
    fun resetToolModes() = saveToolItems()
}
