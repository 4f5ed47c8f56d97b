/*
 * Holds the writing screen's UI settings: input mode, toolbar layout, the floating pen toolbar's
 * position as screen fractions, the popup note's position and size for each orientation, and the
 * side menu filters. save writes them through Gson with JBelvirixUIConfigAdapter registered for
 * this type. The popup note's position is kept for both orientations: setting one recomputes the
 * other through getClampedPopupNotePosLandscape or getClampedPopupNotePosPortrait, which rescale
 * it against the screen size and the pen toolbar inset. Size -1 and position -1 mean not set yet,
 * and save fills in defaults first. Many methods only expose the same fields under other names.
 */
package app.settings

import android.graphics.PointF
import android.util.SizeF
import app.control.ViewMetrics as AnimationConstants
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.activities.configs.writing.JBelvirixUIConfigAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import app.filemanager.option.AnnotationTool
import app.filemanager.option.InputMode
import app.filemanager.option.PopupDisplayMode
import app.filemanager.option.PrivacyLevel
import app.filemanager.option.SideContentType
import app.filemanager.option.ViewMode

class WritingUiConfig {
    @SerializedName("isVerticalPenTools")
    @Expose
    var isVerticalPenTools: Boolean = false

    @SerializedName("isShowPopupNote")
    @Expose
    var isShowPopupNote: Boolean = false

    /** The popup note's shown state under the name the popup sets it by. */
    fun setPopupNoteVisible(visible: Boolean) {
        isShowPopupNote = visible
    }

    @SerializedName("mode")
    @Expose
    var mode: InputMode = InputMode.GESTURE

    @SerializedName("toolbarVisibleMode")
    @Expose
    var toolbarVisibleMode: ViewMode = ViewMode.FULL

    @SerializedName("isFloatingPenTool")
    @Expose
    var isFloatingPenTool: Boolean = true

    /**
     * Starts at (-1, -1) to mean not set; hasFloatingPenToolbarPos treats either coordinate below
     * -0.5 as not set.
     */
    @SerializedName("floatingPenToolbarPosRatio")
    @Expose
    val floatingPenToolbarPosRatio: PointF = PointF(-1f, -1f)

    /**
     * The position points are vals changed in place by set() or by their x and y, so a PointF
     * already handed out by a getter sees later changes.
     */
    @SerializedName("popupNotePosLandScape")
    @Expose
    val popupNotePosLandScape: PointF = PointF(0f, 0f)

    @SerializedName("popupNotePosPortrait")
    @Expose
    val popupNotePosPortrait: PointF = PointF(0f, 0f)

    /**
     * -1 by -1 means not set; hasPopupNoteSize requires both sides to be above 0.
     */
    @SerializedName("popupNoteSize")
    @Expose
    @JvmField var popupNoteSize: SizeF = SizeF(-1f, -1f)

    @SerializedName("sideAnnofilterType")
    @Expose
    var sideAnnofilterType: AnnotationTool = AnnotationTool.ALL

    @SerializedName("sideMenuContentType")
    @Expose
    var sideMenuContentType: SideContentType = SideContentType.NAVIGATION

    @SerializedName("sideMaskingfilterType")
    @Expose
    var sideMaskingfilterType: PrivacyLevel = PrivacyLevel.PAGE

    /**
     * The split size is kept per orientation; setSplitPopupNoteSize and getSplitPopupNoteSize use
     * the portrait field when the orientation equals 1.
     */
    @SerializedName("splitPopupNoteSize")
    @Expose
    @JvmField var splitPopupNoteSize: SizeF = SizeF(-1f, -1f)

    @SerializedName("splitPopupNoteSizePortrait")
    @Expose
    @JvmField var splitPopupNoteSizePortrait: SizeF = SizeF(-1f, -1f)

    @SerializedName("lastPopupNoteMode")
    @Expose
    @JvmField var lastPopupNoteMode: PopupDisplayMode = PopupDisplayMode.FLOATING

    fun setPopupNotePosLandscape(pos: PointF) {
        this.popupNotePosLandScape.set(pos)
    }

    fun setPopupNotePosPortrait(pos: PointF) {
        this.popupNotePosPortrait.set(pos)
    }

    fun setPopupNoteSize(size: SizeF) {
        this.popupNoteSize = SizeF(size.width, size.height)
    }

    fun setSplitPopupNoteSize(size: SizeF) {
        if (AnimationConstants.orientation == 1) {
            splitPopupNoteSizePortrait = SizeF(size.width, size.height)
        } else {
            splitPopupNoteSize = SizeF(size.width, size.height)
        }
    }

    fun getPopupNoteSize(): SizeF = popupNoteSize

    fun getSplitPopupNoteSize(): SizeF {
        return if (AnimationConstants.orientation == 1) {
            splitPopupNoteSizePortrait
        } else {
            splitPopupNoteSize
        }
    }

    fun getSplitPopupNoteSizeLandscape(): SizeF = splitPopupNoteSize

    fun getSplitPopupNoteSizePortrait(): SizeF = splitPopupNoteSizePortrait

    /**
     * Stores the raw x and y for the current orientation, then recomputes the other orientation's
     * point from it, so both stay in step.
     */
    fun setPopupNotePos(x: Float, y: Float) {
        if (AnimationConstants.isLandscape()) {
            this.popupNotePosLandScape.x = x
            this.popupNotePosLandScape.y = y
            setPopupNotePosPortrait(getClampedPopupNotePosLandscape())
            return
        }
        this.popupNotePosPortrait.x = x
        this.popupNotePosPortrait.y = y
        setPopupNotePosLandscape(getClampedPopupNotePosPortrait())
    }

    /** The floating pen toolbar was last left folded (turned on its side); saved with the settings. */
    @SerializedName("isFloatingToolbarFolded")
    @Expose
    private var floatingToolbarFolded: Boolean = false

    fun setFloatingToolbarFolded(folded: Boolean) {
        floatingToolbarFolded = folded
    }

    fun setFloatingPenToolbarPosRatio(posRatio: PointF) {
        this.floatingPenToolbarPosRatio.set(posRatio)
    }

    /**
     * The default (-1, -1) fails this check, and so does any coordinate below -0.5.
     */
    fun hasFloatingPenToolbarPos(): Boolean {
        return !(this.floatingPenToolbarPosRatio.x < -0.5f) &&
            !(this.floatingPenToolbarPosRatio.y < -0.5f)
    }

    fun hasPopupNoteSize(): Boolean {
        return !(this.popupNoteSize.width <= 0f) && !(this.popupNoteSize.height <= 0f)
    }

    fun getLastPopupNoteMode(): PopupDisplayMode = lastPopupNoteMode

    /**
     * first throws NoSuchElementException when no PopupDisplayMode has this value.
     */
    fun setLastPopupNoteMode(mode: Int) {
        lastPopupNoteMode = PopupDisplayMode.values().first { it.value == mode }
    }

    /**
     * Sets default fractions of the screen in place, with one pair for large screens and one for
     * others. It does not save.
     */
    fun resetFloatingPenToolbarPos() {
        val normalizedPos = this.floatingPenToolbarPosRatio
        if (AnimationConstants.isLargeScreen) {
            normalizedPos.x = 0.33f
            normalizedPos.y = 0.075f
            return
        }
        normalizedPos.x = 0.05f
        normalizedPos.y = 0.078f
    }

    /**
     * Sizes the note from the screen's shorter side. For example, short side 1600 and density 2
     * give a margin of 64, a width of 1600 / 1.385 − 64 ≈ 1091.2 and a height of 1536. The same
     * size is set for the floating note and for the split note in the current orientation.
     */
    fun resetPopupNoteLayout() {
        val scale = 1.385f

        val screenSize = AnimationConstants.screenSize
        val shortSize = if (screenSize.width > screenSize.height) {
            screenSize.height
        } else {
            screenSize.width
        }

        val margin = 32f * AnimationConstants.density
        val noteWidth = shortSize.toFloat() / scale - margin
        val noteHeight = shortSize.toFloat() - margin
        this.setPopupNoteSize(SizeF(noteWidth, noteHeight))
        this.setSplitPopupNoteSize(SizeF(noteWidth, noteHeight))

        val bottomMargin = AnimationConstants.pentoolbarHeight
        // x puts the note 90% of the way across the free width, and never below 0. y centres it
        // vertically, and never above the pen toolbar height. On a 2560 by 1600 screen, x = (2560
        // − 1091.2) × 0.9 ≈ 1321.9.
        val pos = PointF(
            maxOf(
                0f,
                (AnimationConstants.screenSize.width - this.popupNoteSize.width) * 0.9f
            ),
            maxOf(
                bottomMargin,
                (AnimationConstants.screenSize.height - this.popupNoteSize.height) * 0.5f
            )
        )
        // Stores the position for the current orientation, then derives the other orientation's
        // position from it.
        if (AnimationConstants.isLandscape()) {
            this.setPopupNotePosLandscape(pos)
            this.setPopupNotePosPortrait(this.getClampedPopupNotePosLandscape())
            return
        }
        this.setPopupNotePosPortrait(pos)
        this.setPopupNotePosLandscape(this.getClampedPopupNotePosPortrait())
    }

    /**
     * Maps the landscape point into the other frame and returns a new PointF without changing any
     * field. x is scaled by availableWidth / width and y by width / availableWidth. For example,
     * on a 2560 by 1600 screen with an inset of 100, availableWidth is 1500, so landscape x 1321.9
     * becomes about 774.6. It is then capped at maxX = 1500 − 1091.2 / 2 = 954.4.
     */
    fun getClampedPopupNotePosLandscape(): PointF {
        val screenSize = AnimationConstants.screenSize
        val width = screenSize.width
        val height = screenSize.height
        val toolbarInset = AnimationConstants.pentoolbarHeight

        val availableWidth = (height - toolbarInset).toFloat()
        val clampedPos = PointF(this.popupNotePosPortrait.x, this.popupNotePosPortrait.y)
        var maxX = availableWidth - this.popupNoteSize.width / 2f
        // When half the note is wider than the available width, the cap falls back to the scaled x
        // itself.
        if (maxX < 0f) {
            maxX = (this.popupNotePosLandScape.x / width.toFloat()) * availableWidth
        }

        var maxY = width - this.popupNoteSize.height / 2f
        if (maxY < 0f) {
            maxY = (this.popupNotePosLandScape.y / availableWidth) * width
        }

        val x = this.popupNotePosLandScape.x
        // A negative x, meaning the note is partly off the left edge, is kept unscaled but limited
        // to half the note's width off-screen.
        clampedPos.x = if (x < 0f) {
            maxOf(-this.popupNoteSize.width / 2f, this.popupNotePosLandScape.x)
        } else {
            maxOf(0f, minOf((x / width.toFloat()) * availableWidth, maxX))
        }

        val minY = 25f * AnimationConstants.density
        val y = this.popupNotePosLandScape.y
        // A y below 25 dp snaps to 25 dp and returns at once. Otherwise y is scaled, for example
        // 300 / 1500 × 2560 = 512, and then kept between minY and maxY.
        if (y < minY) {
            clampedPos.y = minY
            return clampedPos
        }

        val scaledY = (y / availableWidth) * width.toFloat()
        clampedPos.y = maxOf(minY, minOf(scaledY, maxY))
        return clampedPos
    }

    /**
     * Works like the landscape method in the other direction: it reads the portrait point, and its
     * lowest y is 10 dp.
     */
    fun getClampedPopupNotePosPortrait(): PointF {
        val screenSize = AnimationConstants.screenSize
        val width = screenSize.width
        val height = screenSize.height
        val toolbarInset = AnimationConstants.pentoolbarHeight

        val availableWidth = (height - toolbarInset).toFloat()
        val clampedPos = PointF(this.popupNotePosLandScape.x, this.popupNotePosLandScape.y)
        var maxX = availableWidth - this.popupNoteSize.width / 2f
        if (maxX < 0f) {
            maxX = (this.popupNotePosPortrait.x / width.toFloat()) * availableWidth
        }

        var maxY = width - this.popupNoteSize.height / 2f
        if (maxY < 0f) {
            maxY = (this.popupNotePosPortrait.y / availableWidth) * width
        }

        val x = this.popupNotePosPortrait.x
        clampedPos.x = if (x < 0f) {
            maxOf(-this.popupNoteSize.width / 2f, this.popupNotePosPortrait.x)
        } else {
            maxOf(0f, minOf((x / width.toFloat()) * availableWidth, maxX))
        }

        val minY = 10f * AnimationConstants.density
        val y = this.popupNotePosPortrait.y
        if (y < minY) {
            clampedPos.y = minY
            return clampedPos
        }

        val scaledY = (y / availableWidth) * width.toFloat()
        clampedPos.y = maxOf(minY, minOf(scaledY, maxY))
        return clampedPos
    }

    /**
     * Unset toolbar position and note size are filled with defaults before writing, so the file
     * never stores the -1 values.
     */
    // --- Getter forms ConfigManager reads these under ---

    /** The position stored for landscape (the clamped conversions serve the other orientation). */
    @JvmName("popupNotePosLandScapeClamped") fun getPopupNotePosLandScape(): PointF = popupNotePosLandScape
    /** The position stored for portrait. */
    @JvmName("popupNotePosPortraitClamped") fun getPopupNotePosPortrait(): PointF = popupNotePosPortrait
    @JvmName("sideAnnofilterTypeNow") fun getSideAnnofilterType(): AnnotationTool = sideAnnofilterType
    @JvmName("sideMaskingfilterTypeNow") fun getSideMaskingfilterType(): PrivacyLevel = sideMaskingfilterType
    @JvmName("sideMenuContentTypeNow") fun getSideMenuContentType(): SideContentType = sideMenuContentType
    @JvmName("modeNow") fun getMode(): InputMode = mode
    fun getViewMode(): ViewMode = toolbarVisibleMode
    fun getFloatingPenTool(): Boolean = isFloatingPenTool
    fun getVerticalPenTools(): Boolean = isVerticalPenTools
    /** The side menu's annotation filter, under the names the side menu's listeners read it by. */
    fun getSelectedFilterType(): AnnotationTool = sideAnnofilterType
    fun getFilterType(): AnnotationTool = sideAnnofilterType
    val annotationTool: AnnotationTool get() = sideAnnofilterType
    /**
     * The annotationTool property above already produces getAnnotationTool on the JVM, so this
     * function needs another name.
     */
    @JvmName("annotationToolNow") fun getAnnotationTool(): AnnotationTool = sideAnnofilterType
    fun setAnnotationTool(tool: AnnotationTool) { sideAnnofilterType = tool }
    /** The side menu's masking filter. */
    fun setPrivacyLevel(level: PrivacyLevel) { sideMaskingfilterType = level }
    /** How the popup note was last shown (floating or split). */
    val toolType: PopupDisplayMode get() = lastPopupNoteMode
    @JvmName("toolTypeNow") fun getToolType(): PopupDisplayMode = lastPopupNoteMode

    /**
     * Filling in the defaults first changes this object. If there is no stored note size,
     * resetPopupNoteLayout also replaces both popup positions. The registered adapter, not the
     * field annotations, decides what goes into the file. Errors while writing and while closing
     * are printed, not thrown.
     */
    fun save() {
        if (!this.hasFloatingPenToolbarPos()) {
            this.resetFloatingPenToolbarPos()
        }
        if (!this.hasPopupNoteSize()) {
            this.resetPopupNoteLayout()
        }

        val storagePath = StoragePaths.getPlatformSettingPath()
        val folder = File(storagePath)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        val writingUiSettingPath = StoragePaths.getWritingUiSettingPath()
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(WritingUiConfig::class.java, JBelvirixUIConfigAdapter())
        val gson: Gson = gsonBuilder.create()

        val writer = FileStorage.createWriter(FileStorage.rootDir, writingUiSettingPath)
        try {
            gson.toJson(this, writer)
            writer.flush()
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            try {
                writer.close()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    // Setters under the names the writing fragment uses; each change is written at once.

    fun setInputMode(inputMode: InputMode) {
        mode = inputMode
        save()
    }

    /**
     * The var's own setter already has the JVM name setToolbarVisibleMode(ViewMode), so this
     * saving setter needs another name.
     */
    @JvmName("setToolbarVisibleModeAndSave")
    fun setToolbarVisibleMode(viewMode: ViewMode) {
        toolbarVisibleMode = viewMode
        save()
    }

    /** Turns the floating pen toolbar on (off docks it in the bottom bar). */
    fun setFloatingToolbarEnabled(enabled: Boolean) {
        isFloatingPenTool = enabled
        save()
    }

    /** Hiding the floating toolbar docks it, the same setting as [setFloatingToolbarEnabled]. */
    fun setFloatingToolbarVisible(visible: Boolean) = setFloatingToolbarEnabled(visible)

    /** The popup note page's size. */
    fun setPageSize(size: SizeF) {
        // A size with a side of 0 or less leads save to run resetPopupNoteLayout, which replaces
        // this size and both popup positions.
        setPopupNoteSize(size)
        save()
    }

    /**
     * The floating toolbar's position as fractions of the screen's width and height; none stored
     * yet, the default place (as [save] fills it in).
     */
    fun getRelativeOffset(): PointF {
        // May fill in the default position in place without saving. The returned PointF is the
        // stored object itself.
        if (!hasFloatingPenToolbarPos()) resetFloatingPenToolbarPos()
        return floatingPenToolbarPosRatio
    }

    /**
     * Being transient, this flag is left out of Gson's field-based serialization.
     */
    @Transient
    private var loaded = false

    /** Whether these settings were read from the settings files by [load]. */
    fun isLoaded(): Boolean = loaded

    /** Reads the settings files; ConfigManager then holds the settings read, marked loaded. */
    fun load() {
        // The flag is set only after ConfigManager.load returns; if that call throws, the flag
        // stays false.
        ConfigManager.load()
        ConfigManager.toolSettings.loaded = true
    }

    /** The split popup note's size in the current orientation. */
    fun setSplitPopupSize(size: SizeF) = setSplitPopupNoteSize(size)
}
