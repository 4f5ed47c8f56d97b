/*
 * Keeps app-wide sizes, colours, strings, drawables and bitmaps in one singleton and builds
 * derived bitmaps, template files and PDF thumbnails from them. The init block computes every dp
 * size from the system density as soon as the object is first touched. loadResources then stores
 * the application context, recomputes sizes from the app's own display metrics and decodes all
 * text and art, so the null-returning helpers below only give results after it has run.
 * Compositing helpers colour the loaded masks; template helpers look for a stored copy first and
 * otherwise copy a bundled asset into the cache. findCachedAssetFile, loadBitmap and
 * loadTemplateThumbnail depend on the context that loadResources stored: before it runs they can
 * only find stored copies.
 */
package app.control

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.SizeF
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import app.drawing.model.LineStyle
import app.drawing.model.StoragePaths
import app.pagestore.MarkerType
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.edu.R
import com.bumptech.glide.Glide
import java.io.File
import java.security.MessageDigest

/**
 * Shared drawing resources: sizes, colours, texts, bitmaps and drawables that views across the
 * app read, plus the template-file and bitmap helpers built on them.
 *
 * [loadResources] fills everything from the app's resources; the launcher calls it at start.
 * Fields are plain JVM fields so the Java callers read them directly. Sizes start at the system
 * density so a read before loading gives usable values; texts start empty and art starts null.
 */
object DrawingResources {

    /**
     * Set only by loadResources, to the application context when there is one. Among the methods
     * here, only findCachedAssetFile reads it; while it is null, bundled assets cannot be opened
     * and only stored copies under StoragePaths.assetsPath are found.
     */
    private var appContext: Context? = null

    // --- Colours ---
    @JvmField var selectedColorArgb: Int = Color.rgb(0x47, 0x93, 0xef)
    /**
     * loadResources overwrites this with the same resource colour it puts in selectedColorArgb, so
     * after loading both fields hold one value; before loading they hold the identical rgb literal
     * seen here.
     */
    @JvmField var defaultBlueArgb: Int = Color.rgb(0x47, 0x93, 0xef)
    @JvmField var destructiveColor: Int = Color.rgb(0xe0, 0x20, 0x20)
    /**
     * loadResources never assigns the two lasso colours, so they keep these literals for the life
     * of the process. The background colour's alpha of 153 out of 255 makes it 60 percent opaque.
     */
    @JvmField var lassoPenColor: Int = Color.argb(255, 71, 147, 239)
    @JvmField var lassoBgPenColor: Int = Color.argb(153, 255, 255, 255)

    /** Folder colours: (swatch colour, folder drawable, stored colour name), one per colour button. */
    @JvmField val folderColorOptions: List<Triple<Int, Int, String>> = listOf(
        Triple(Color.rgb(0x47, 0x93, 0xef), R.drawable.folder_color_blue, "Blue"),
        Triple(Color.rgb(0x5a, 0xc8, 0xfa), R.drawable.folder_color_skyblue, "Skyblue"),
        Triple(Color.rgb(0x34, 0xc7, 0x59), R.drawable.folder_color_green, "Green"),
        Triple(Color.rgb(0xff, 0xcc, 0x00), R.drawable.folder_color_yellow, "Yellow"),
        Triple(Color.rgb(0xfa, 0x64, 0x00), R.drawable.folder_color_orange, "Orange"),
        Triple(Color.rgb(0xe0, 0x20, 0x20), R.drawable.folder_color_red, "Red"),
        Triple(Color.rgb(0xff, 0x6e, 0xb4), R.drawable.folder_color_pink, "Pink"),
        Triple(Color.rgb(0x8e, 0x44, 0xad), R.drawable.folder_color_purple, "Purple"),
        Triple(Color.rgb(0x8e, 0x8e, 0x93), R.drawable.folder_color_gray, "Gray")
    )
    /**
     * Both names equal the third element of the first folderColorOptions entry, so
     * getFolderColorResId(defaultColor) returns R.drawable.folder_color_blue. That lookup ignores
     * case, so a stored "blue" or "BLUE" also resolves, while an unknown name or null gives null.
     */
    @JvmField val blue: String = "Blue"
    @JvmField val defaultColor: String = "Blue"

    /** Folder drawable for a stored colour name; null when the name is no known folder colour. */
    fun getFolderColorResId(colorName: String?): Int? =
        folderColorOptions.firstOrNull { it.third.equals(colorName, ignoreCase = true) }?.second

    // --- Sizes (pixels) ---
    @JvmField var arrowGap: Float = 0f
    /**
     * Within this object the sizes from here on are written only by applyDensity, which runs once
     * from init and again at each loadResources. A caller that copied a value earlier keeps the
     * old number; reading the field again gives the current one.
     */
    @JvmField var arrowSize: Float = 0f
    @JvmField var ballonPopupWidth: Float = 0f
    @JvmField var bottomInset: Float = 0f
    @JvmField var editTextLayoutHeight: Float = 0f
    @JvmField var slideUpPopoverMarginTop: Float = 0f
    @JvmField var slideUpPopoverMarginBottom: Float = 0f
    /**
     * The Int sizes are the dp value truncated toward zero: at density 2.625,
     * recyclerTreeDepthSpace is 20 × 2.625 = 52.5, stored as 52.
     */
    @JvmField var recyclerTreeDepthSpace: Int = 0
    @JvmField var writingToolbarCenterButtonMarginVert: Int = 0
    @JvmField var pdfViewScrollThreshold: Float = 0f
    @JvmField var rotateHandleDistance: Float = 0f
    @JvmField var penEditingUnselectingPos: Float = 0f
    @JvmField var audioControlHandleFontSize: Float = 0f
    @JvmField var popupNoteTitleBarBtnWidth: Float = 0f
    @JvmField var popupNoteTitleMoreIconWidth: Float = 0f

    /**
     * Toolbar area widths in pixels; the getters further down return the same fields for callers
     * that use method calls.
     */
    @JvmField var toolbarPenAreaWidth: Float = 0f
    @JvmField var toolbarLeftAreaWidth: Float = 0f
    @JvmField var toolbarSelectMoreWidth: Float = 0f
    @JvmField var toolbarUndoRightAreaWidth: Float = 0f
    @JvmField var toolbarRecordAreaWidth: Float = 0f
    @JvmField var toolbarRemainRightAreaWidth: Float = 0f
    @JvmField var pencollectionMarginHorz: Float = 0f
    @JvmField var floatingToolbarContainerSize: Float = 0f
    @JvmField var floatingToolbarContainerPadding: Float = 0f
    @JvmField var floatingToolbarLeftAreaWidth: Float = 0f
    @JvmField var floatingToolbarRotateAreaWidth: Float = 0f
    @JvmField var floatingToolbarSelectMoreWidth: Float = 0f
    @JvmField var floatingToolbarAddAreaWidth: Float = 0f
    @JvmField var floatingToolbarPenAreaWidth: Float = 0f

    /**
     * Stored as whole pixels: at density 1.5 the full player is 480 × 1.5 = 720 and the shrunk one
     * 240 × 1.5 = 360.
     */
    @JvmField var floatingAudioPlayerWidth: Int = 0
    @JvmField var floatingAudioPlayerShrinkedWidth: Int = 0
    @JvmField var floatingAudioPlayerShrinkedPortWidth: Int = 0
    @JvmField var floatingAudioForwRevWidth: Float = 0f
    @JvmField var floatingAudioControlMargin: Float = 0f

    /**
     * Page navigator sizes in pixels, set from fixed dp values in applyDensity.
     */
    @JvmField var navigationPdfThumbWidth: Float = 0f
    @JvmField var navigationPdfThumbImgWidth: Float = 0f
    @JvmField var navigationPdfItemHeight: Float = 0f
    @JvmField var navigationPdfPaddingHorz: Float = 0f
    @JvmField var navigationPdfAddButtonWidth: Float = 0f

    /**
     * Note-edit template sizes in pixels; templateItemWidth uses the same 90 dp as
     * noteEditTemplateWidth.
     */
    @JvmField var noteEditTemplateWidth: Float = 0f
    @JvmField var noteEditTemplateHeight: Float = 0f
    @JvmField var noteEditItemSpace: Float = 0f
    @JvmField var noteEditItemBetweenSpace: Float = 0f
    @JvmField var templateItemWidth: Float = 0f

    /** Template and page thumbnails rendered from PDFs, in pixels. */
    @JvmField var thumbnailWidth: Int = 0
    /**
     * createPaperBitmap sizes its blank page from thumbnailWidth and thumbnailHeight, so at
     * density 2 it is 300 × 400 pixels.
     */
    @JvmField var thumbnailHeight: Int = 0
    @JvmField var pdfThumbnailWidth: Int = 0
    @JvmField var pdfThumbnailHeight: Int = 0
    /**
     * Also read through getPdfRenderMinWidth and getPdfRenderMaxHeight; at density 2 they are 180
     * and 320 pixels.
     */
    @JvmField var pdfRenderMinWidth: Int = 0
    @JvmField var pdfRenderMaxHeight: Int = 0

    // --- Popup sizes ---
    @JvmField var defaultPopupSize: SizeF = SizeF(0f, 0f)
    /**
     * applyDensity gives each popup a new SizeF rather than changing the old one, so a SizeF a
     * caller held on to keeps the size from the density in force when it was read.
     */
    @JvmField var smallPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var defaultConfirmPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var passwordPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var firstSyncDecisionPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var stickerPackPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var timePickerConfirmSize: SizeF = SizeF(0f, 0f)
    @JvmField var dDaySettingSize: SizeF = SizeF(0f, 0f)
    @JvmField var accountNameEditSize: SizeF = SizeF(0f, 0f)
    @JvmField var penEditingPopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var ballonMaskingCheckSize: SizeF = SizeF(0f, 0f)
    @JvmField var addTemplatePopupSize: SizeF = SizeF(0f, 0f)
    @JvmField var noteEditDeleteTemplatePageSize: SizeF = SizeF(0f, 0f)
    @JvmField var bookmarkPopupMenuSize: SizeF = SizeF(0f, 0f)
    @JvmField var outlinePopupMenuSize: SizeF = SizeF(0f, 0f)
    @JvmField var annotationPopupMenuSize: SizeF = SizeF(0f, 0f)

    /** Layout of the colour-change popup that the balloon container looks up. */
    @JvmField var colorChangeLayoutRes: Int = R.layout.ballon_shape_custom_color_change_layout

    // --- Texts ---
    @JvmField var documentsTitle: String = ""
    /**
     * Every string stays empty until loadResources fills it. The fields named ...Format hold
     * resource format patterns, not finished text; the caller supplies the arguments.
     */
    @JvmField var digitalTemplateTitle: String = ""
    /**
     * loadResources never sets this key, so it stays null unless some other code assigns it.
     */
    @JvmField var defaultFolderKey: String? = null
    @JvmField var folderItemCountFormat: String = ""
    @JvmField var listItemCountFormat: String = ""
    @JvmField var selectedCountFormat: String = ""
    @JvmField var moveItemSourceFormat: String = ""
    @JvmField var fileFormat: String = ""
    @JvmField var getFileFormat: String = ""
    @JvmField var loadAnnotationFormat: String = ""
    @JvmField var saveAnnotationFormat: String = ""
    @JvmField var duplicateProgressTitle: String = ""
    @JvmField var duplicateProgressFormat: String = ""
    @JvmField var fileNotFoundMessage: String = ""
    @JvmField var licenseLimitMessage: String = ""
    @JvmField var syncCompletedMessage: String = ""
    @JvmField var googleDrivePermissionDeniedMessage: String = ""
    @JvmField var searchingStatusFormat: String = ""
    @JvmField var noSearchResultText: String = ""
    @JvmField var searchResultCountFormat: String = ""
    @JvmField var searchResultIndexFormat: String = ""
    @JvmField var searchResultPageTitleFormat: String = ""
    @JvmField var outlineDefaultTitleFormat: String = ""
    @JvmField var renameTitle: String = ""
    @JvmField var audioRecordingName: String = ""
    @JvmField var defaultRecordItemName: String = ""
    @JvmField var maskingRateFormat: String = ""
    @JvmField var maskingRateNotExistFormat: String = ""
    @JvmField var drawingMaskingTitle: String = ""
    @JvmField var gestureMaskingTitle: String = ""
    @JvmField var refFromTitle: String = ""
    @JvmField var refToTitle: String = ""
    @JvmField var highlightTitle: String = ""
    @JvmField var underlineTitle: String = ""
    @JvmField var drawingsTitle: String = ""
    @JvmField var imageTitle: String = ""
    @JvmField var textTitle: String = ""
    @JvmField var stickyNoteTitle: String = ""
    @JvmField var addTextBoxGuide: String = ""
    @JvmField var addStickyNoteGuide: String = ""
    @JvmField var addStickerGuide: String = ""
    @JvmField var addImageGuide: String = ""

    // --- Drawables ---
    @JvmField var checkedIcon: Drawable? = null
    /**
     * checkedIcon, selectAllOnIcon and selectAllCheckDrawable show the same check-on art, and the
     * other three the check-off art; each one is loaded by its own boundedDrawable call, with
     * bounds already set.
     */
    @JvmField var uncheckedIcon: Drawable? = null
    @JvmField var selectAllOnIcon: Drawable? = null
    @JvmField var selectAllOffIcon: Drawable? = null
    @JvmField var selectAllCheckDrawable: Drawable? = null
    @JvmField var checkEmptyDrawable: Drawable? = null
    /**
     * Both stay null before loadResources, like every drawable field here.
     */
    @JvmField var dimmedFreeVersionDrawable: Drawable? = null
    @JvmField var dimmedFreeVersionLightDrawable: Drawable? = null
    /**
     * The plain arrows and their ..Stroke forms are loaded from separate resources, one per side
     * of the balloon.
     */
    @JvmField var ballonArrowUpDrawable: Drawable? = null
    @JvmField var ballonArrowDownDrawable: Drawable? = null
    @JvmField var ballonArrowLeftDrawable: Drawable? = null
    @JvmField var ballonArrowRightDrawable: Drawable? = null
    @JvmField var ballonArrowUpStrokeDrawable: Drawable? = null
    @JvmField var ballonArrowDownStrokeDrawable: Drawable? = null
    @JvmField var ballonArrowLeftStrokeDrawable: Drawable? = null
    @JvmField var ballonArrowRightStrokeDrawable: Drawable? = null

    // --- Bitmaps ---
    /** Blank bitmap for callers that need one before any art is drawn. */
    @JvmField var bitmap: Bitmap? = null
    /**
     * loadResources points defaultBitmap at the very bitmap it makes for bitmap, so both names
     * refer to one 1 × 1 object.
     */
    @JvmField var defaultBitmap: Bitmap? = null
    /**
     * Never null: it starts as a 1 × 1 placeholder and loadResources replaces it only when the
     * selection_handle art decodes, so drawSelectionHandles can always draw it.
     */
    @JvmField var selectionHandleBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    /**
     * Null until loadResources; drawSelectionHandles draws no rotate handle while it is null.
     */
    @JvmField var rotateHandleBitmap: Bitmap? = null
    @JvmField var stickyNoteIconBitmap: Bitmap? = null
    @JvmField var syncMarkerBitmap: Bitmap? = null
    @JvmField var popoverCheckerBitmap: Bitmap? = null
    @JvmField var ovalMaskBitmap: Bitmap? = null

    /**
     * In each pen set the ...MaskBitmap field is set to the same object as its
     * ...MaskDrawableBitmap field, so drawing into or recycling one changes both.
     */
    @JvmField var penBallpenMaskDrawableBitmap: Bitmap? = null
    @JvmField var penBallpenMaskBitmap: Bitmap? = null
    @JvmField var penBallpenBgBitmap: Bitmap? = null
    @JvmField var penBallpenRulerBitmap: Bitmap? = null
    @JvmField var penBallpenSmallBitmap: Bitmap? = null
    @JvmField var penBallpenSelBitmap: Bitmap? = null
    @JvmField var penBallpenUnselBitmap: Bitmap? = null
    @JvmField var penVectorpenMaskDrawableBitmap: Bitmap? = null
    @JvmField var penVectorpenMaskBitmap: Bitmap? = null
    @JvmField var penVectorpenBgBitmap: Bitmap? = null
    /**
     * The ball-pen, vector-pen and plain ruler fields each decode pen_ruler in their own
     * drawableToBitmap call, so they are three separate bitmaps with identical pixels.
     */
    @JvmField var penVectorpenRulerBitmap: Bitmap? = null
    @JvmField var penVectorpenSmallBitmap: Bitmap? = null
    @JvmField var penVectorpenSelBitmap: Bitmap? = null
    /**
     * Set to the same bitmap object as penVectorpenSelBitmap.
     */
    @JvmField var penVectorpenSelectedBitmap: Bitmap? = null
    @JvmField var penHighlightMaskDrawableBitmap: Bitmap? = null
    @JvmField var penHighlightMaskBitmap: Bitmap? = null
    @JvmField var penHighlightBgBitmap: Bitmap? = null
    @JvmField var penHighlightSmallBitmap: Bitmap? = null
    @JvmField var penHighlightSelBitmap: Bitmap? = null
    @JvmField var penHighlightUnselBitmap: Bitmap? = null
    @JvmField var penHighlightPreviewBitmap: Bitmap? = null
    @JvmField var penSquareHighlightMaskDrawableBitmap: Bitmap? = null
    @JvmField var penSquareHighlightMaskBitmap: Bitmap? = null
    @JvmField var penSquareHighlightBgBitmap: Bitmap? = null
    @JvmField var penSquareSmallBitmap: Bitmap? = null
    @JvmField var penSquareHighlightSelBitmap: Bitmap? = null
    @JvmField var penSquareHighlightUnselBitmap: Bitmap? = null
    @JvmField var penSquareMaskingMaskBitmap: Bitmap? = null
    /**
     * Set to the same bitmap object as penSquareMaskingMaskBitmap; both come from
     * pen_masking_mask.
     */
    @JvmField var penMaskingMaskBitmap: Bitmap? = null
    @JvmField var penMaskingSmallBitmap: Bitmap? = null
    @JvmField var penMaskingSelBitmap: Bitmap? = null
    @JvmField var penMaskingUnselBitmap: Bitmap? = null
    @JvmField var penRulerBitmap: Bitmap? = null
    @JvmField var penRulerMaskBitmap: Bitmap? = null
    @JvmField var penDrawingBitmap: Bitmap? = null
    /**
     * The dash-line and dot-line mask fields are the same objects as the line bitmaps, so each
     * line's art also serves as its own mask.
     */
    @JvmField var penDashLineBitmap: Bitmap? = null
    @JvmField var penDashLineMaskBitmap: Bitmap? = null
    @JvmField var penDotLineBitmap: Bitmap? = null
    @JvmField var penDotLineMaskBitmap: Bitmap? = null

    /**
     * Only floatingBallpenRulerBitmap is decoded; the vector-pen, highlight, square-highlight and
     * square-masking ruler fields are set to that same object.
     */
    @JvmField var floatingBallpenBgBitmap: Bitmap? = null
    @JvmField var floatingBallpenRulerBitmap: Bitmap? = null
    @JvmField var floatingVectorpenBgBitmap: Bitmap? = null
    @JvmField var floatingVectorpenRulerBitmap: Bitmap? = null
    @JvmField var floatingHighlightBgBitmap: Bitmap? = null
    @JvmField var floatingHighlightRulerBitmap: Bitmap? = null
    @JvmField var floatingSquareHighlightBgBitmap: Bitmap? = null
    @JvmField var floatingSquareHighlightRulerBitmap: Bitmap? = null
    @JvmField var floatingSquareMaskingRulerBitmap: Bitmap? = null
    @JvmField var floatingMaskingBgBitmap: Bitmap? = null

    /**
     * Marker art for annotation lists; the four fields below are private and reached only through
     * markerBitmap.
     */
    @JvmField var markerRulerBitmap: Bitmap? = null
    @JvmField var markerRulerTextBitmap: Bitmap? = null
    @JvmField var markerUnderlineMaskBitmap: Bitmap? = null
    @JvmField var markerUnderlineTBitmap: Bitmap? = null
    @JvmField var markerHighlightMaskBitmap: Bitmap? = null
    @JvmField var markerHighlightTBitmap: Bitmap? = null
    @JvmField var maskingPenMaskBitmap: Bitmap? = null
    @JvmField var maskingPenTBitmap: Bitmap? = null
    private var markerRefBitmap: Bitmap? = null
    private var markerImageBitmap: Bitmap? = null
    private var markerTextBitmap: Bitmap? = null
    private var markerStickyNoteBitmap: Bitmap? = null

    /**
     * Two bitmaps per text popup style, masking, underline and highlight, each pair loaded from a
     * _1 and a _2 resource.
     */
    @JvmField var textPopupMasking1Bitmap: Bitmap? = null
    @JvmField var textPopupMasking2Bitmap: Bitmap? = null
    @JvmField var textPopupUnderline1Bitmap: Bitmap? = null
    @JvmField var textPopupUnderline2Bitmap: Bitmap? = null
    @JvmField var textPopupHighlight1Bitmap: Bitmap? = null
    @JvmField var textPopupHighlight2Bitmap: Bitmap? = null

    /**
     * createBlendMaskBitmap combines smallMaskingMask and smallMaskingTexture; the other bitmaps
     * here are only loaded and exposed.
     */
    @JvmField var smallMaskingTexture: Bitmap? = null
    @JvmField var smallMaskingMask: Bitmap? = null
    @JvmField var smallUnderlineTexture: Bitmap? = null
    @JvmField var smallUnderlineMask: Bitmap? = null
    @JvmField var smallHighlightMask: Bitmap? = null
    @JvmField var sideMenuDrawingLineBitmap: Bitmap? = null
    @JvmField var sideMenuImageSmallBitmap: Bitmap? = null
    @JvmField var sideMenuTextSmallBitmap: Bitmap? = null
    @JvmField var sideMenuStickyNoteSmallBitmap: Bitmap? = null
    @JvmField var sideMenuRefTextSmallBitmap: Bitmap? = null

    /**
     * Runs on the first access to the object, before any Context exists, using the system density
     * from Resources.getSystem; loadResources later recomputes the sizes with the app's display
     * metrics.
     */
    init {
        applyDensity(Resources.getSystem().displayMetrics.density)
    }

    /** Fills every field from the app's resources; safe to call again (e.g. after a config change). */
    fun loadResources(context: Context) {
        // Falls back to the given context when it has no application context; keeping the
        // application context in appContext keeps a screen from being held by this singleton.
        val ctx = context.applicationContext ?: context
        appContext = ctx
        val res = ctx.resources
        // Sizes are recomputed first so they match the display that the art below is loaded for.
        applyDensity(res.displayMetrics.density)

        selectedColorArgb = ctx.getColor(R.color.color_selected_blue)
        // Copies the selected colour rather than loading a separate resource, so both fields
        // always agree after loading.
        defaultBlueArgb = selectedColorArgb
        destructiveColor = ctx.getColor(R.color.color_destructive_red)

        // Plain getString calls: format patterns are stored as they are, and callers fill their
        // arguments later.
        documentsTitle = res.getString(R.string.documents)
        digitalTemplateTitle = res.getString(R.string.digital_template_title)
        folderItemCountFormat = res.getString(R.string.folderitem_count_fmt)
        listItemCountFormat = res.getString(R.string.list_item_count_fmt)
        selectedCountFormat = res.getString(R.string.selected_count_fmt)
        moveItemSourceFormat = res.getString(R.string.move_item_source_fmt)
        fileFormat = res.getString(R.string.file_size_progress_fmt)
        getFileFormat = res.getString(R.string.progressing_msg_getfile_fmt)
        loadAnnotationFormat = res.getString(R.string.progressing_msg_load_annotation_fmt)
        saveAnnotationFormat = res.getString(R.string.progressing_msg_save_annotation_fmt)
        duplicateProgressTitle = res.getString(R.string.progressing_msg_duplicate)
        duplicateProgressFormat = res.getString(R.string.progressing_msg_duplicate_fmt)
        fileNotFoundMessage = res.getString(R.string.msg_cannot_find_document)
        licenseLimitMessage = res.getString(R.string.edu_msg_cannot_sigin_license_limit)
        syncCompletedMessage = res.getString(R.string.cloudsync_processing_complete_msg)
        googleDrivePermissionDeniedMessage = res.getString(R.string.gdrive_permission_denied_msg)
        searchingStatusFormat = res.getString(R.string.search_searching_status_fmt)
        noSearchResultText = res.getString(R.string.search_no_result)
        searchResultCountFormat = res.getString(R.string.search_result_count_fmt)
        searchResultIndexFormat = res.getString(R.string.search_result_index_fmt)
        searchResultPageTitleFormat = res.getString(R.string.search_result_page_title_fmt)
        outlineDefaultTitleFormat = res.getString(R.string.outline_default_title_fmt)
        renameTitle = res.getString(R.string.doc_popupmenu_rename)
        audioRecordingName = res.getString(R.string.audio_recording_folder_name)
        defaultRecordItemName = res.getString(R.string.default_record_item_name)
        maskingRateFormat = res.getString(R.string.masking_rate_fmt)
        maskingRateNotExistFormat = res.getString(R.string.masking_rate_not_exist_fmt)
        drawingMaskingTitle = res.getString(R.string.annotation_title_drawing_masking)
        gestureMaskingTitle = res.getString(R.string.annotation_title_gesture_masking)
        refFromTitle = res.getString(R.string.annotation_title_ref_from)
        refToTitle = res.getString(R.string.annotation_title_ref_to)
        highlightTitle = res.getString(R.string.annotation_title_highlight)
        underlineTitle = res.getString(R.string.annotation_title_underline)
        drawingsTitle = res.getString(R.string.annotation_title_drawings)
        imageTitle = res.getString(R.string.annotation_title_image)
        textTitle = res.getString(R.string.annotation_title_text)
        stickyNoteTitle = res.getString(R.string.annotation_title_stickynote)
        addTextBoxGuide = res.getString(R.string.guide_add_textbox)
        addStickyNoteGuide = res.getString(R.string.guide_add_stickynote)
        addStickerGuide = res.getString(R.string.guide_add_sticker)
        addImageGuide = res.getString(R.string.guide_add_image)

        // Every drawable gets bounds at its intrinsic size so it can be drawn as a compound
        // drawable straight away.
        checkedIcon = boundedDrawable(ctx, R.drawable.ic_check_on)
        uncheckedIcon = boundedDrawable(ctx, R.drawable.ic_check_off)
        selectAllOnIcon = boundedDrawable(ctx, R.drawable.ic_check_on)
        selectAllOffIcon = boundedDrawable(ctx, R.drawable.ic_check_off)
        selectAllCheckDrawable = boundedDrawable(ctx, R.drawable.ic_check_on)
        checkEmptyDrawable = boundedDrawable(ctx, R.drawable.ic_check_off)
        dimmedFreeVersionDrawable = boundedDrawable(ctx, R.drawable.dimmed_free_version)
        dimmedFreeVersionLightDrawable = boundedDrawable(ctx, R.drawable.dimmed_free_version_light)
        ballonArrowUpDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_up)
        ballonArrowDownDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_down)
        ballonArrowLeftDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_left)
        ballonArrowRightDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_right)
        ballonArrowUpStrokeDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_up_stroke)
        ballonArrowDownStrokeDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_down_stroke)
        ballonArrowLeftStrokeDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_left_stroke)
        ballonArrowRightStrokeDrawable = boundedDrawable(ctx, R.drawable.ballon_arrow_right_stroke)

        // A fresh 1 × 1 bitmap on every load; the one made by the previous load is simply no
        // longer referenced here.
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        defaultBitmap = bitmap
        // Assigned only when decoding succeeds, because the field cannot hold null; otherwise the
        // earlier bitmap stays.
        drawableToBitmap(ctx, R.drawable.selection_handle)?.let { selectionHandleBitmap = it }
        rotateHandleBitmap = drawableToBitmap(ctx, R.drawable.rotate_handle)
        stickyNoteIconBitmap = drawableToBitmap(ctx, R.drawable.ic_stickynote_icon)
        syncMarkerBitmap = drawableToBitmap(ctx, R.drawable.ic_sync_marker)
        popoverCheckerBitmap = drawableToBitmap(ctx, R.drawable.popover_checker)
        ovalMaskBitmap = drawableToBitmap(ctx, R.drawable.oval_mask)

        // Pen art: one mask/background/top layer set per pen kind; the pen buttons tint the mask.
        penBallpenMaskDrawableBitmap = drawableToBitmap(ctx, R.drawable.pen_ballpen_mask)
        // An alias, not a second decode: this and penBallpenMaskDrawableBitmap are one object.
        penBallpenMaskBitmap = penBallpenMaskDrawableBitmap
        penBallpenBgBitmap = drawableToBitmap(ctx, R.drawable.pen_ballpen_bg)
        penBallpenRulerBitmap = drawableToBitmap(ctx, R.drawable.pen_ruler)
        penBallpenSmallBitmap = drawableToBitmap(ctx, R.drawable.pen_ballpen_small)
        penBallpenSelBitmap = drawableToBitmap(ctx, R.drawable.pen_ballpen_sel)
        penBallpenUnselBitmap = drawableToBitmap(ctx, R.drawable.pen_ballpen_unsel)
        penVectorpenMaskDrawableBitmap = drawableToBitmap(ctx, R.drawable.pen_vectorpen_mask)
        penVectorpenMaskBitmap = penVectorpenMaskDrawableBitmap
        penVectorpenBgBitmap = drawableToBitmap(ctx, R.drawable.pen_vectorpen_bg)
        // Decodes pen_ruler again, giving a bitmap separate from penBallpenRulerBitmap with the
        // same content.
        penVectorpenRulerBitmap = drawableToBitmap(ctx, R.drawable.pen_ruler)
        penVectorpenSmallBitmap = drawableToBitmap(ctx, R.drawable.pen_vectorpen_small)
        penVectorpenSelBitmap = drawableToBitmap(ctx, R.drawable.pen_vectorpen_sel)
        // Shares the object decoded for penVectorpenSelBitmap.
        penVectorpenSelectedBitmap = penVectorpenSelBitmap
        penHighlightMaskDrawableBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_mask)
        penHighlightMaskBitmap = penHighlightMaskDrawableBitmap
        penHighlightBgBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_bg)
        penHighlightSmallBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_small)
        penHighlightSelBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_sel)
        penHighlightUnselBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_unsel)
        penHighlightPreviewBitmap = drawableToBitmap(ctx, R.drawable.pen_highlight_preview)
        penSquareHighlightMaskDrawableBitmap = drawableToBitmap(ctx, R.drawable.pen_square_highlight_mask)
        penSquareHighlightMaskBitmap = penSquareHighlightMaskDrawableBitmap
        penSquareHighlightBgBitmap = drawableToBitmap(ctx, R.drawable.pen_square_highlight_bg)
        penSquareSmallBitmap = drawableToBitmap(ctx, R.drawable.pen_square_highlight_small)
        penSquareHighlightSelBitmap = drawableToBitmap(ctx, R.drawable.pen_square_highlight_sel)
        penSquareHighlightUnselBitmap = drawableToBitmap(ctx, R.drawable.pen_square_highlight_unsel)
        // The square-masking mask is decoded once and then also serves as penMaskingMaskBitmap on
        // the next line.
        penSquareMaskingMaskBitmap = drawableToBitmap(ctx, R.drawable.pen_masking_mask)
        penMaskingMaskBitmap = penSquareMaskingMaskBitmap
        penMaskingSmallBitmap = drawableToBitmap(ctx, R.drawable.pen_masking_small)
        penMaskingSelBitmap = drawableToBitmap(ctx, R.drawable.pen_masking_sel)
        penMaskingUnselBitmap = drawableToBitmap(ctx, R.drawable.pen_masking_unsel)
        penRulerBitmap = drawableToBitmap(ctx, R.drawable.pen_ruler)
        penRulerMaskBitmap = drawableToBitmap(ctx, R.drawable.pen_ruler_mask)
        penDrawingBitmap = drawableToBitmap(ctx, R.drawable.pen_drawing)
        penDashLineBitmap = drawableToBitmap(ctx, R.drawable.pen_dashline)
        // The line art is its own mask; the same holds for the dot line two lines down.
        penDashLineMaskBitmap = penDashLineBitmap
        penDotLineBitmap = drawableToBitmap(ctx, R.drawable.pen_dotline)
        penDotLineMaskBitmap = penDotLineBitmap

        floatingBallpenBgBitmap = drawableToBitmap(ctx, R.drawable.floating_ballpen_bg)
        floatingBallpenRulerBitmap = drawableToBitmap(ctx, R.drawable.floating_pen_ruler)
        floatingVectorpenBgBitmap = drawableToBitmap(ctx, R.drawable.floating_vectorpen_bg)
        // Ruler fields of the other floating pens share the ball-pen ruler bitmap.
        floatingVectorpenRulerBitmap = floatingBallpenRulerBitmap
        floatingHighlightBgBitmap = drawableToBitmap(ctx, R.drawable.floating_highlight_bg)
        floatingHighlightRulerBitmap = floatingBallpenRulerBitmap
        floatingSquareHighlightBgBitmap = drawableToBitmap(ctx, R.drawable.floating_square_highlight_bg)
        floatingSquareHighlightRulerBitmap = floatingBallpenRulerBitmap
        floatingSquareMaskingRulerBitmap = floatingBallpenRulerBitmap
        floatingMaskingBgBitmap = drawableToBitmap(ctx, R.drawable.floating_masking_bg)

        // Marker and ruler art for text markers; each field is decoded once per loadResources.
        markerRulerBitmap = drawableToBitmap(ctx, R.drawable.marker_ruler)
        markerRulerTextBitmap = drawableToBitmap(ctx, R.drawable.marker_ruler_text)
        markerUnderlineMaskBitmap = drawableToBitmap(ctx, R.drawable.marker_underline_mask)
        markerUnderlineTBitmap = drawableToBitmap(ctx, R.drawable.marker_underline_t)
        markerHighlightMaskBitmap = drawableToBitmap(ctx, R.drawable.marker_highlight_mask)
        markerHighlightTBitmap = drawableToBitmap(ctx, R.drawable.marker_highlight_t)
        maskingPenMaskBitmap = drawableToBitmap(ctx, R.drawable.marker_masking_mask)
        maskingPenTBitmap = drawableToBitmap(ctx, R.drawable.marker_masking_t)
        // Private marker bitmaps; outside code gets them through markerBitmap by MarkerType.
        markerRefBitmap = drawableToBitmap(ctx, R.drawable.marker_ref)
        markerImageBitmap = drawableToBitmap(ctx, R.drawable.marker_image)
        markerTextBitmap = drawableToBitmap(ctx, R.drawable.marker_text)
        markerStickyNoteBitmap = drawableToBitmap(ctx, R.drawable.marker_stickynote)

        // Text popup art is decoded in pairs, _1 and _2, for each style.
        textPopupMasking1Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_masking_1)
        textPopupMasking2Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_masking_2)
        textPopupUnderline1Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_underline_1)
        textPopupUnderline2Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_underline_2)
        textPopupHighlight1Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_highlight_1)
        textPopupHighlight2Bitmap = drawableToBitmap(ctx, R.drawable.textpopup_highlight_2)

        // The masking mask and texture loaded here are what createBlendMaskBitmap combines into
        // the masking-pen icon.
        smallMaskingTexture = drawableToBitmap(ctx, R.drawable.small_masking_texture)
        smallMaskingMask = drawableToBitmap(ctx, R.drawable.small_masking_mask)
        smallUnderlineTexture = drawableToBitmap(ctx, R.drawable.small_underline_texture)
        smallUnderlineMask = drawableToBitmap(ctx, R.drawable.small_underline_mask)
        smallHighlightMask = drawableToBitmap(ctx, R.drawable.small_highlight_mask)
        // Small side-menu icons; each is decoded from its own resource.
        sideMenuDrawingLineBitmap = drawableToBitmap(ctx, R.drawable.sidemenu_drawing_line)
        sideMenuImageSmallBitmap = drawableToBitmap(ctx, R.drawable.sidemenu_image_small)
        sideMenuTextSmallBitmap = drawableToBitmap(ctx, R.drawable.sidemenu_text_small)
        sideMenuStickyNoteSmallBitmap = drawableToBitmap(ctx, R.drawable.sidemenu_stickynote_small)
        sideMenuRefTextSmallBitmap = drawableToBitmap(ctx, R.drawable.sidemenu_reftext_small)
    }

    /** Recomputes every size from dp values for the given screen density. */
    private fun applyDensity(density: Float) {
        // Pixels for a dp value at this density: at density 3, dp(8f) is 24 pixels.
        fun dp(v: Float) = v * density
        // Builds a SizeF of pixels from dp width and height: at density 2, size(320f, 200f) is 640
        // × 400.
        fun size(w: Float, h: Float) = SizeF(dp(w), dp(h))

        // At density 2 the arrow is 32 pixels with a 16-pixel gap and the balloon popup is 640
        // pixels wide.
        arrowGap = dp(8f)
        arrowSize = dp(16f)
        ballonPopupWidth = dp(320f)
        bottomInset = dp(20f)
        editTextLayoutHeight = dp(48f)
        slideUpPopoverMarginTop = dp(60f)
        slideUpPopoverMarginBottom = dp(40f)
        // toInt drops the fraction: at density 1.75, 20 dp gives 35 and 6 dp gives 10.5, kept as
        // 10.
        recyclerTreeDepthSpace = dp(20f).toInt()
        writingToolbarCenterButtonMarginVert = dp(6f).toInt()
        pdfViewScrollThreshold = dp(10f)
        // The distance drawSelectionHandles places the rotate handle right of the selection frame;
        // at density 2 it is 60 pixels.
        rotateHandleDistance = dp(30f)
        penEditingUnselectingPos = dp(16f)
        audioControlHandleFontSize = dp(11f)
        popupNoteTitleBarBtnWidth = dp(44f)
        popupNoteTitleMoreIconWidth = dp(24f)

        // Toolbar widths stay Float; at density 2 the left area is 280 pixels and the remaining
        // right area 264.
        toolbarPenAreaWidth = dp(44f)
        toolbarLeftAreaWidth = dp(140f)
        toolbarSelectMoreWidth = dp(44f)
        toolbarUndoRightAreaWidth = dp(88f)
        toolbarRecordAreaWidth = dp(44f)
        toolbarRemainRightAreaWidth = dp(132f)
        pencollectionMarginHorz = dp(8f)
        // Floating toolbar sizes; at density 2 the container is 88 pixels with 32 pixels of
        // padding.
        floatingToolbarContainerSize = dp(44f)
        floatingToolbarContainerPadding = dp(16f)
        floatingToolbarLeftAreaWidth = dp(44f)
        floatingToolbarRotateAreaWidth = dp(44f)
        floatingToolbarSelectMoreWidth = dp(44f)
        floatingToolbarAddAreaWidth = dp(40f)
        floatingToolbarPenAreaWidth = dp(40f)

        // The three player widths are truncated to Int, unlike the two Float sizes after them.
        floatingAudioPlayerWidth = dp(480f).toInt()
        floatingAudioPlayerShrinkedWidth = dp(240f).toInt()
        floatingAudioPlayerShrinkedPortWidth = dp(200f).toInt()
        floatingAudioForwRevWidth = dp(88f)
        floatingAudioControlMargin = dp(16f)

        // Page navigator sizes: at density 2 a thumbnail cell is 240 pixels wide, its image 200
        // and the row 360 high.
        navigationPdfThumbWidth = dp(120f)
        navigationPdfThumbImgWidth = dp(100f)
        navigationPdfItemHeight = dp(180f)
        navigationPdfPaddingHorz = dp(16f)
        navigationPdfAddButtonWidth = dp(24f)

        // Note-edit template cells are 90 × 120 dp, the same ratio as pdfThumbnailWidth and
        // pdfThumbnailHeight.
        noteEditTemplateWidth = dp(90f)
        noteEditTemplateHeight = dp(120f)
        noteEditItemSpace = dp(12f)
        noteEditItemBetweenSpace = dp(8f)
        templateItemWidth = dp(90f)

        // Truncated to Int: at density 2.625, 150 × 200 dp gives 393 × 525 pixels.
        thumbnailWidth = dp(150f).toInt()
        thumbnailHeight = dp(200f).toInt()
        pdfThumbnailWidth = dp(90f).toInt()
        pdfThumbnailHeight = dp(120f).toInt()
        // At density 2 these are 180 and 320 pixels, the sort of minWidth and maxHeight
        // renderPdfThumbnail takes.
        pdfRenderMinWidth = dp(90f).toInt()
        pdfRenderMaxHeight = dp(160f).toInt()

        // Each popup gets a new SizeF, in pixels; at density 2 the default popup is 800 × 1080.
        defaultPopupSize = size(400f, 540f)
        smallPopupSize = size(360f, 420f)
        defaultConfirmPopupSize = size(320f, 200f)
        passwordPopupSize = size(320f, 220f)
        firstSyncDecisionPopupSize = size(360f, 300f)
        stickerPackPopupSize = size(360f, 480f)
        timePickerConfirmSize = size(320f, 360f)
        dDaySettingSize = size(360f, 480f)
        accountNameEditSize = size(320f, 220f)
        penEditingPopupSize = size(320f, 420f)
        ballonMaskingCheckSize = size(120f, 44f)
        addTemplatePopupSize = size(200f, 100f)
        noteEditDeleteTemplatePageSize = size(320f, 200f)
        bookmarkPopupMenuSize = size(200f, 100f)
        outlinePopupMenuSize = size(200f, 150f)
        annotationPopupMenuSize = size(200f, 100f)
    }

    // Forms some callers use in place of the fields.
    fun getEditTextLayoutHeight() = editTextLayoutHeight
    /**
     * Each getter reads the field when called, so after a later loadResources it returns the new
     * value.
     */
    fun getSaveAnnotationFormat() = saveAnnotationFormat
    fun getPdfRenderMinWidth() = pdfRenderMinWidth
    fun getPdfRenderMaxHeight() = pdfRenderMaxHeight
    fun getDocumentsTitle() = documentsTitle
    fun getFolderItemCountFormat() = folderItemCountFormat
    fun getSelectedColorArgb() = selectedColorArgb
    /**
     * Null until loadResources has decoded the ball-pen mask.
     */
    fun getPenBallpenMaskDrawableBitmap() = penBallpenMaskDrawableBitmap
    fun getStickerPackPopupSize() = stickerPackPopupSize
    fun getCheckEmptyDrawable() = checkEmptyDrawable
    fun getSelectAllCheckDrawable() = selectAllCheckDrawable
    fun getToolbarPenAreaWidth() = toolbarPenAreaWidth
    fun getPencollectionMarginHorz() = pencollectionMarginHorz
    fun getFloatingToolbarContainerSize() = floatingToolbarContainerSize
    fun getFloatingToolbarContainerPadding() = floatingToolbarContainerPadding
    fun getFloatingToolbarLeftAreaWidth() = floatingToolbarLeftAreaWidth
    fun getFloatingToolbarRotateAreaWidth() = floatingToolbarRotateAreaWidth
    fun getFloatingToolbarSelectMoreWidth() = floatingToolbarSelectMoreWidth
    fun getFloatingToolbarAddAreaWidth() = floatingToolbarAddAreaWidth
    fun getFloatingToolbarPenAreaWidth() = floatingToolbarPenAreaWidth

    // --- Drawables and bitmaps from resources ---

    private fun boundedDrawable(context: Context, resId: Int): Drawable? =
        AppCompatResources.getDrawable(context, resId)?.also {
            // Compound drawables are drawn at their bounds, so they need them set.
            it.setBounds(0, 0, it.intrinsicWidth.coerceAtLeast(0), it.intrinsicHeight.coerceAtLeast(0))
        }

    /** Draws any drawable (bitmap, shape or vector) into a new bitmap at its intrinsic size. */
    fun drawableToBitmap(context: Context, resId: Int): Bitmap? {
        // A missing or undecodable resource gives null rather than an empty bitmap.
        val drawable = AppCompatResources.getDrawable(context, resId) ?: return null
        // Drawables with no intrinsic size report 0 or less; those fall back to 1 so createBitmap
        // gets a valid size, making a sizeless shape a 1 × 1 bitmap.
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Bounds must be set before draw, since a drawable paints inside its bounds; here they
        // cover the whole new bitmap.
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(out))
        return out
    }

    /** Bitmap of the drawable named [name] (cover thumbnails are stored by resource name). */
    fun loadDrawableBitmap(context: Context, name: String?): Bitmap? {
        // getIdentifier gives 0 for an unknown name, which maps to null here.
        val resId = drawableIdByName(context, name)
        return if (resId == 0) null else drawableToBitmap(context, resId)
    }

    /**
     * Same as loadDrawableBitmap, under another name.
     */
    fun loadBitmap(context: Context, name: String?): Bitmap? = loadDrawableBitmap(context, name)

    /** Shows the drawable named [name] in [imageView]; an unknown name clears it. */
    fun loadThumbnailImage(context: Context, name: String?, imageView: ImageView?) {
        // Name lookup as in loadDrawableBitmap; the view is given the resource id rather than a
        // decoded bitmap.
        val resId = drawableIdByName(context, name)
        // An unknown name clears the view instead of leaving whatever it showed before; a null
        // view is skipped.
        if (resId == 0) imageView?.setImageDrawable(null) else imageView?.setImageResource(resId)
    }

    /**
     * setImageFromResourceName and loadResourceImage below both forward to loadThumbnailImage.
     */
    fun setImageFromResourceName(context: Context, name: String?, imageView: ImageView?) =
        loadThumbnailImage(context, name, imageView)

    fun loadResourceImage(context: Context, name: String?, imageView: ImageView?) =
        loadThumbnailImage(context, name, imageView)

    fun loadBitmapIntoView(context: Context, bitmap: Bitmap?, imageView: ImageView?) {
        // A null view returns before Glide is called.
        if (imageView == null) return
        // Glide does the loading and binds the request to the given context.
        Glide.with(context).load(bitmap).into(imageView)
    }

    private fun drawableIdByName(context: Context, name: String?): Int {
        // Null or empty names map to 0, the same "not found" value getIdentifier returns.
        if (name.isNullOrEmpty()) return 0
        // Drops the extension before the lookup: "cover_lined.png" looks up "cover_lined"; a name
        // with no dot is looked up whole.
        return context.resources.getIdentifier(name.substringBeforeLast('.'), "drawable", context.packageName)
    }

    /**
     * Covers each MarkerType; every branch is null until loadResources has run.
     */
    fun markerBitmap(type: MarkerType): Bitmap? = when (type) {
        MarkerType.ref -> markerRefBitmap
        MarkerType.image -> markerImageBitmap
        MarkerType.text -> markerTextBitmap
        MarkerType.stickyNote -> markerStickyNoteBitmap
    }

    /**
     * Shows a colour dot: a [fill]-filled circle (none when 0) ringed with [stroke]. [selected]
     * thickens the ring.
     */
    fun setColorDotImage(button: ImageView?, stroke: Int, fill: Int, selected: Boolean) {
        if (button == null) return
        // The dot is 24 dp square, at least one pixel: 48 pixels at density 2.
        val size = (24 * button.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The ring is 16 percent of the size when selected and 10 percent otherwise: 7.68 or 4.8
        // pixels on a 48-pixel dot.
        val ring = size * if (selected) 0.16f else 0.1f
        val r = size / 2f
        // A fill of 0, fully transparent, draws no inside disc, leaving only the ring.
        if (fill != 0) {
            paint.style = Paint.Style.FILL
            paint.color = fill
            // The fill stops where the ring starts: with size 48 and ring 4.8 the disc radius is
            // 24 − 4.8 = 19.2.
            canvas.drawCircle(r, r, r - ring, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ring
        paint.color = stroke
        // The stroke is centred on r − ring/2, so the ring spans r − ring to r: 21.6 ± 2.4 is 19.2
        // to 24, meeting the fill and ending at the bitmap edge.
        canvas.drawCircle(r, r, r - ring / 2f, paint)
        // A new bitmap is made on every call; the view is given the result.
        button.setImageBitmap(out)
    }

    /** Shape tool icon in its selected or normal state; [floating] picks the floating-bar art. */
    fun updateShapeIcon(view: ImageView?, selected: Boolean, floating: Boolean) {
        if (view == null) return
        // The image depends only on floating; the selected state is shown through the view's
        // selected flag set next.
        view.setImageResource(if (floating) R.drawable.ic_floating_shape_n else R.drawable.ic_toolbar_shape)
        view.isSelected = selected
    }

    // --- Compositing ---

    /** [mask] filled with [color] (kept where the mask is opaque), with [top] drawn over it. */
    fun compositeWithMask(color: Int, mask: Bitmap, top: Bitmap?): Bitmap {
        // The output has the mask's size, whatever the size of top.
        val out = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The colour fills the whole bitmap first; the mask then cuts it down.
        canvas.drawColor(color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // DST_IN keeps the colour only as far as the mask is opaque: a mask pixel with alpha 128
        // leaves an opaque colour at about half alpha, and transparent mask pixels clear it.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        // The transfer mode is cleared so top is drawn normally over the result.
        paint.xfermode = null
        if (top != null) {
            // top is stretched to the mask's size through the destination rectangle.
            canvas.drawBitmap(top, null, RectF(0f, 0f, mask.width.toFloat(), mask.height.toFloat()), paint)
        }
        return out
    }

    /** Like [compositeWithMask], but [texture] is multiplied into the colour so its shading shows. */
    fun compositeWithBlend(color: Int, mask: Bitmap, texture: Bitmap): Bitmap {
        // Starts from the colour cut to the mask, without a top layer.
        val out = compositeWithMask(color, mask, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // MULTIPLY multiplies each channel and the alpha: a channel of 200 under a texture value
        // of 128 comes out near 100, white texture keeps the colour, and transparent texture
        // pixels clear the result.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        // The texture is stretched to the output's size, which is the mask's size.
        Canvas(out).drawBitmap(texture, null, RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()), paint)
        return out
    }

    /**
     * Takes texture before mask, while compositeWithBlend takes mask before texture; the call
     * swaps them.
     */
    fun createTexturedMaskBitmap(color: Int, texture: Bitmap, mask: Bitmap): Bitmap =
        compositeWithBlend(color, mask, texture)

    /**
     * Here the texture is drawn over the colour as a top layer, not multiplied into it.
     */
    fun createMaskedContentBitmap(color: Int, mask: Bitmap, texture: Bitmap): Bitmap =
        compositeWithMask(color, mask, texture)

    /** Masking-pen icon in [color]; null until the art is loaded. */
    fun createBlendMaskBitmap(color: Int): Bitmap? {
        // Null until loadResources has decoded the small masking mask.
        val mask = smallMaskingMask ?: return null
        // Without the texture the icon is the flat colour cut to the mask.
        val texture = smallMaskingTexture ?: return compositeWithMask(color, mask, null)
        return compositeWithBlend(color, mask, texture)
    }

    /** Colour icon of the popup edit menus: the ball-pen mask in [color]; null until the art is loaded. */
    fun createEditMenuIcon(color: Int): Bitmap? =
        penBallpenMaskDrawableBitmap?.let { compositeWithMask(color, it, null) }

    /** Circle in [color] clipped to the size of [frame], with [frame] drawn over it. */
    fun createCircleClipBitmap(color: Int, frame: Bitmap): Bitmap {
        // Same size as the frame.
        val out = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        // The circle's radius is half the shorter side: a 40 × 30 frame gets a circle of radius 15
        // centred at (20, 15), touching only the top and bottom.
        canvas.drawCircle(frame.width / 2f, frame.height / 2f, minOf(frame.width, frame.height) / 2f, paint)
        // The frame is drawn last with a null paint, so it covers the colour where it is opaque.
        canvas.drawBitmap(frame, 0f, 0f, null)
        return out
    }

    /** Preview of a shape's outline: a rounded box in the given stroke, line style and fill. */
    fun createStrokePreview(strokeColor: Int, fillColor: Int, strokeWidth: Float, lineStyle: Int, context: Context): Bitmap {
        val density = context.resources.displayMetrics.density
        // The preview is 120 × 60 dp: 240 × 120 pixels at density 2.
        val w = (120 * density).toInt().coerceAtLeast(1)
        val h = (60 * density).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The stroke width is given in dp: 2 becomes 4 pixels at density 2.
        val sw = strokeWidth * density
        // Inset by the stroke width plus 4 dp on each side: with sw 4 and density 2 the box is
        // (12, 12, 228, 108), so the centred stroke stays inside the bitmap.
        val box = RectF(sw + 4 * density, sw + 4 * density, w - sw - 4 * density, h - sw - 4 * density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A fill of 0 draws no inside, as in setColorDotImage.
        if (fillColor != 0) {
            paint.style = Paint.Style.FILL
            paint.color = fillColor
            canvas.drawRoundRect(box, 6 * density, 6 * density, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        paint.strokeWidth = sw
        paint.pathEffect = when (lineStyle) {
            // A dash is three stroke widths on and two off: 12 and 8 pixels when sw is 4.
            LineStyle.DASH.value -> DashPathEffect(floatArrayOf(sw * 3, sw * 2), 0f)
            // A dot is one stroke width on and two off: 4 and 8 pixels when sw is 4; any other
            // line style draws a solid outline.
            LineStyle.DOT.value -> DashPathEffect(floatArrayOf(sw, sw * 2), 0f)
            else -> null
        }
        // Fill and outline use the same box and 6 dp corner radius, so the outline sits on the
        // fill's edge.
        canvas.drawRoundRect(box, 6 * density, 6 * density, paint)
        return out
    }

    // --- Shape guides ---

    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // One paint shared by every guide drawn below; the calls here only read it.
        style = Paint.Style.STROKE
        color = Color.argb(200, 71, 147, 239)
        // A fixed 2 pixels, not scaled by density, as are the 10 and 8 pixel dashes below.
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }

    fun drawDashedGuideLine(canvas: Canvas, from: PointF, to: PointF) {
        // Draws in the canvas's current coordinates; the caller sets any transform.
        canvas.drawLine(from.x, from.y, to.x, to.y, guidePaint)
    }

    /**
     * Dashed box around [bounds], turned by [rotation] degrees about its centre, with a dot on the
     * dragged corner ([direction]: the ordinal of WritingFragment.ObjectEditMode's
     * RESIZING_LT 3, RESIZING_LB 4, RESIZING_RT 5 or RESIZING_RB 6).
     */
    fun drawResizeGuide(canvas: Canvas, bounds: RectF, direction: Int, rotation: Double) {
        // save and the restore at the end keep the rotation from staying on the caller's canvas.
        canvas.save()
        // Rotates about the box's centre, so the box turns in place.
        canvas.rotate(rotation.toFloat(), bounds.centerX(), bounds.centerY())
        canvas.drawRect(bounds, guidePaint)
        // 3 is top left, 5 top right, 6 bottom right and 4 bottom left; any other value draws the
        // box without a dot.
        val corner = when (direction) {
            3 -> PointF(bounds.left, bounds.top)
            5 -> PointF(bounds.right, bounds.top)
            6 -> PointF(bounds.right, bounds.bottom)
            4 -> PointF(bounds.left, bounds.bottom)
            else -> null
        }
        if (corner != null) {
            // A 6-pixel dot in the guide colour, filled because the new paint keeps the default
            // fill style.
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = guidePaint.color }
            canvas.drawCircle(corner.x, corner.y, 6f, dot)
        }
        canvas.restore()
    }

    /**
     * The handles of a selection's frame [bounds], turned by [rotation] degrees, where the writing
     * fragment's hit test finds them: one at each corner, one at each side's middle with [sides],
     * and the rotate handle [rotateHandleDistance] right of the frame with [rotate].
     */
    fun drawSelectionHandles(canvas: Canvas, bounds: RectF, rotation: Double, sides: Boolean, rotate: Boolean) {
        // save and restore keep the rotation on this drawing only.
        canvas.save()
        canvas.rotate(rotation.toFloat(), bounds.centerX(), bounds.centerY())
        // The handle points are the frame's left, centre and right x and top, centre and bottom y.
        val xs = floatArrayOf(bounds.left, bounds.centerX(), bounds.right)
        val ys = floatArrayOf(bounds.top, bounds.centerY(), bounds.bottom)
        val handle = selectionHandleBitmap
        // Nine grid points: with sides there are eight handles, without them only the four
        // corners, e.g. (0, 0) top left and (2, 2) bottom right.
        for (i in 0..2) for (j in 0..2) {
            // (1, 1) is the frame's centre; the sides' middles have one index 1.
            if ((i == 1 && j == 1) || (!sides && (i == 1 || j == 1))) continue
            // Each handle is centred on its point.
            canvas.drawBitmap(handle, xs[i] - handle.width / 2f, ys[j] - handle.height / 2f, null)
        }
        val turn = rotateHandleBitmap
        if (rotate && turn != null) {
            // The rotate handle is centred rotateHandleDistance right of the frame at mid height,
            // inside the rotation, so it turns with the selection.
            canvas.drawBitmap(turn, bounds.right + rotateHandleDistance - turn.width / 2f, bounds.centerY() - turn.height / 2f, null)
        }
        canvas.restore()
    }

    // --- Template files ---

    /**
     * The file for a template [path] relative to the asset root: the stored copy under the app's
     * asset folder (downloaded and user-made templates live there) or else the bundled asset,
     * copied once into the template cache as [fileName] so it can be opened as a file.
     */
    fun copyAssetToCache(context: Context, path: String, fileName: String): File {
        // A stored copy under the asset folder wins and is returned in place, never copied into
        // the cache.
        val stored = File(StoragePaths.assetsPath, path)
        if (stored.isFile) return stored
        val cached = File(StoragePaths.templateCachePath(fileName))
        // Once a cache file exists it is returned as it is; the bundled asset is not copied again.
        if (!cached.isFile) {
            cached.parentFile?.mkdirs()
            try {
                // use closes both streams, also when the copy fails.
                context.assets.open(path).use { input -> cached.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                // A partly written file is removed, so the next call copies again rather than
                // returning a truncated file; the exception still reaches the caller.
                cached.delete()
                throw e
            }
        }
        return cached
    }

    /**
     * Same as copyAssetToCache, under another name.
     */
    fun getTemplateFile(context: Context, path: String, fileName: String): File =
        copyAssetToCache(context, path, fileName)

    /** Like [copyAssetToCache], but null when neither a stored copy nor a bundled asset exists. */
    fun findCachedAssetFile(path: String, fileName: String): File? {
        // Uses the context stored by loadResources.
        val context = appContext
        return try {
            // Before loadResources there is no context, so only a stored copy can be found.
            if (context != null) copyAssetToCache(context, path, fileName)
            else File(StoragePaths.assetsPath, path).takeIf { it.isFile }
        } catch (e: Exception) {
            // Any failure, such as an asset missing from the bundle, becomes null instead of an
            // exception.
            null
        }
    }

    /**
     * cachedAsset and getCachedFile are other names for findCachedAssetFile.
     */
    fun cachedAsset(path: String, fileName: String): File? = findCachedAssetFile(path, fileName)

    fun getCachedFile(path: String, fileName: String): File? = findCachedAssetFile(path, fileName)

    /** Bitmap of a template thumbnail image at [path] relative to the asset root. */
    fun loadBitmap(path: String): Bitmap? {
        // The cache name is the last path segment: "Template Thumbnail/grid.jpg" is cached as
        // "grid.jpg".
        val file = findCachedAssetFile(path, path.substringAfterLast('/')) ?: return null
        // decodeFile returns null when the file is not a readable image.
        return BitmapFactory.decodeFile(file.path)
    }

    /** Thumbnail of a recently used template, by its PDF file name. */
    fun loadTemplateThumbnail(fileName: String): Bitmap? {
        // Swaps the extension for ".jpg": "Lined.pdf" becomes "Lined.jpg"; a name with no dot just
        // gets ".jpg" added.
        val thumbName = fileName.substringBeforeLast('.') + ".jpg"
        // The thumbnail is found like any template file: stored copy first, else the bundled
        // asset.
        return loadBitmap("Template Thumbnail/$thumbName")
    }

    /** Hex SHA-256 of the stored file at [path] (relative to the asset root); null if unreadable. */
    fun computeAssetSha256(context: Context, path: String): String? = try {
        // A stored copy comes before the bundled asset, the same order copyAssetToCache uses.
        val file = File(StoragePaths.assetsPath, path)
        val digest = MessageDigest.getInstance("SHA-256")
        val stream = if (file.isFile) file.inputStream() else context.assets.open(path)
        stream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                // read returns −1 at the end of the stream, which ends the loop.
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all;
        // negative bytes print as their unsigned value, e.g. −1 as "ff".
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        // A missing asset or read error gives null.
        null
    }

    // --- PDF thumbnails ---

    /** First page of [file] at [minWidth] wide, scaled down to [maxHeight] if taller; null on failure. */
    fun renderPdfThumbnail(file: File?, password: String?, minWidth: Int, maxHeight: Int): Bitmap? =
        renderFirstPage(file, password) { w, h ->
            val scale = minWidth / w
            // Scales to minWidth unless that makes the page taller than maxHeight: a 612 × 792
            // page with 180 and 320 keeps scale 0.294 and becomes 180 × 232; a 300 × 1000 page
            // would be 600 high, so it switches to 0.32 and becomes 96 × 320.
            if (h * scale > maxHeight) maxHeight / h else scale
        }

    /** First page of [file] fitted inside [width] x [height]; null on failure. */
    fun createThumbnailBitmap(file: File?, password: String?, width: Int, height: Int): Bitmap? =
        renderFirstPage(file, password) { w, h -> minOf(width / w, height / h) }

    private fun renderFirstPage(file: File?, password: String?, scaleFor: (Float, Float) -> Float): Bitmap? {
        // A null or missing file returns at once, without opening a document.
        if (file == null || !file.isFile) return null
        return try {
            // A null password is passed as an empty string.
            val doc = PdfDocument(file.path, password ?: "", true)
            try {
                // Only page 0 is measured and drawn.
                val page = doc.getPageSize(0) ?: return null
                // A page with no area returns null; the finally below still closes the document.
                if (page.width <= 0f || page.height <= 0f) return null
                // The scale comes from the caller's rule: for createThumbnailBitmap, a 612 × 792
                // page in 300 × 400 takes min(0.490, 0.505) and becomes 300 × 388.
                val scale = scaleFor(page.width, page.height)
                val w = (page.width * scale).toInt().coerceAtLeast(1)
                val h = (page.height * scale).toInt().coerceAtLeast(1)
                val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                // White first, so parts of the page that the render leaves transparent show as
                // paper.
                canvas.drawColor(Color.WHITE)
                doc.renderPage(0, canvas, com.belvirix.androidpdfium.util.Size(w.toFloat(), h.toFloat()), null)
                out
            } finally {
                // The document is closed on every path, including the early null returns and
                // exceptions.
                doc.close()
            }
        } catch (e: Exception) {
            // Any failure, such as a wrong password or a damaged file, gives null instead of
            // throwing.
            null
        }
    }

    /** Blank white page at thumbnail size, for documents whose pages cannot be rendered. */
    fun createPaperBitmap(): Bitmap? {
        // At least one pixel per side, so createBitmap gets a valid size even if the thumbnail
        // sizes are 0.
        val out = Bitmap.createBitmap(thumbnailWidth.coerceAtLeast(1), thumbnailHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val border = Paint().apply { style = Paint.Style.STROKE; color = Color.LTGRAY; strokeWidth = 2f }
        // A 2-pixel stroke centred 1 pixel in from the edge covers pixels 0 to 2, so the whole
        // border stays inside the bitmap.
        canvas.drawRect(1f, 1f, out.width - 1f, out.height - 1f, border)
        return out
    }

    /** Largest side, in pixels, of a stored sticker image. */
    private const val STICKER_MAX_SIDE = 700f

    /** [source] scaled down, ratio kept, to fit inside the sticker bound; null if scaling fails. */
    fun scaleToFit(source: Bitmap): Bitmap? = try {
        // The 1f bound means images are never enlarged: 1400 × 700 scales by 0.5 to 700 × 350,
        // while 300 × 200 keeps scale 1 and its size.
        val scale = minOf(STICKER_MAX_SIDE / source.width, STICKER_MAX_SIDE / source.height, 1f)
        Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true
        )
    } catch (e: Exception) {
        // A failed scaling call returns null instead of throwing.
        null
    }
}
