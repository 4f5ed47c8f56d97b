/*
 * Provides the in-place editor for a page text box. It loads a box's text and style, scales the
 * font to the page, and turns the typed text back into a TextBox with a rectangle in page units,
 * or into a plain bitmap. applyEditingText or loadTextInfo should run before buildTextInfo so that
 * jstyle and pageWidth match the box; a null jstyle falls back to the default style. getLines
 * slices the current layout into visual lines, and buildTextInfo and renderToBitmap measure those
 * lines with a Paint prepared by applyPaintDefaults. setEditingMode switches the border, focus and
 * keyboard, and selection and size changes go to a single SelectionListener.
 */
package app.editing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.SizeF
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import annotation.TextBox
import colors.ColorBlend
import app.viewmode.ColorFilterMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.google.android.material.textfield.TextInputEditText
import app.control.FontManager
import app.control.ViewMetrics
import app.drawing2.PageRect
import app.drawing2.ParagraphBlock
import app.drawing2.TextStyle
import com.google.gson.stream.JsonReader
import geometry.CryptoHelper
import app.drawing.model.StoragePaths
import app.platform.recording.WindowApiCompat
import app.settings.ConfigManager
import util.ListUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class TextBoxEditText(context: Context) : TextInputEditText(context, null) {
    companion object {
        /**
         * Process-wide last used style. It starts as the default, is replaced from the config file
         * in the companion init, and setFontSizePt changes its size in memory.
         */
        @JvmField
        var savedStyle: TextStyle = TextStyle(TextStyle.TextStyleFactory.getDefault())

        object ConfigPaths {
            // File that keeps the most recently used text style.
            fun getConfigPath(): String {
                val subPath = "platformSetting/Android"
                return "${StoragePaths.belvirixPath}/$subPath/recenttxtstyle.config.nosync"
            }
        }

        /**
         * Runs once per process, on first use of the companion. Any read or parse failure is only
         * printed, so savedStyle keeps the default. The streams are closed even if read throws.
         */
        init {
            try {
                val configPathFile = File(ConfigPaths.getConfigPath())
                if (configPathFile.exists()) {
                    val fileInputStream = FileInputStream(ConfigPaths.getConfigPath())
                    val inputStreamReader = InputStreamReader(fileInputStream)
                    val jsonReader = JsonReader(inputStreamReader)
                    try {
                        TextStyle.TextStyleFactory.read(jsonReader)?.let { savedStyle = it }
                    } finally {
                        jsonReader.close()
                        inputStreamReader.close()
                        fileInputStream.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Shared by renderToBitmap and buildTextInfo, so both measure text with the same
         * anti-alias, linear-text and fallback-typeface setup.
         */
        fun applyPaintDefaults(paint: Paint) {
            paint.isAntiAlias = true
            paint.isLinearText = true
            FontManager.applyFallbackTypeface(paint)
        }
    }

    /**
     * Style of the box being edited. When it is null, measuring and rendering use the default
     * style, and setFontSizePt fills it with the default before changing the size.
     */
    @JvmField
    var jstyle: TextStyle? = null
    private var selectionListener: SelectionListener? = null
    var mode: TextEditMode = TextEditMode.NONE
        private set
    /**
     * Set from pageScale in applyEditingText; it is the factor that turns a font size in page
     * units into pixels.
     */
    var pageWidth: Float = 1024.0f
        private set
    var documentKey: String? = null
        private set
    /**
     * -1 while no page is being edited; setEditingMode(NONE) puts it back to -1.
     */
    var pageIndex: Int = -1
        private set
    var editingTextboxKey: String = ""
        private set
    var rotate: Double = 0.0
    var percentX: Float = 0.0f
    var percentY: Float = 0.0f
    var pageScreenWidth: Float = 0.0f
    var pageScreenHeight: Float = 0.0f
    /**
     * Set by TextChangeWatcher on any change and by setFontSizePt; applyEditingText clears it once
     * the box is loaded.
     */
    var textDirtyFlag: Boolean = false

    interface SelectionListener {
        fun onEditorSelectionChanged(editor: TextBoxEditText?)

        fun onEditorResized()
    }

    init {
        // The spacing multiplier is unitValue. buildTextInfo uses the same factor for its line
        // height, so the box rectangle matches the spacing the view draws.
        setLineSpacing(0.0f, ViewMetrics.unitValue)
        setGravity(Gravity.START)
        // Matches isLinearText in applyPaintDefaults.
        setPaintFlags(paintFlags or Paint.LINEAR_TEXT_FLAG)
        setIncludeFontPadding(false)
        // A custom typeface is set only for CJK languages, and only when FontManager provides one.
        if (FontManager.isCjkLanguage(FontManager.language)) {
            val typeface = FontManager.typeface
            if (typeface != null) {
                setTypeface(typeface)
            }
        }
        setBackgroundColor(Color.WHITE)
        setHighlightColor(context.getResources().getColor(R.color.editTextColorHighlight, null))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowApiCompat.applyCursorDrawable(this)
        }
        addTextChangedListener(TextChangeWatcher())
    }

    fun getCurrentFontDescent(): Float {
        return getPaint().getFontMetrics().descent
    }

    /** [getLines] as a property, the form the editor reads. */
    val lines: List<CharSequence>?
        @JvmName("linesOrNull") get() = getLines()

    /**
     * Returns null before layout exists. Otherwise it cuts the layout text at each line end, so
     * the pieces cover the text without gaps and their count equals the layout's line count. A
     * piece that ends a paragraph keeps its newline, so ab, a newline and cd laid out on two lines
     * give ab with its newline, then cd.
     */
    fun getLines(): List<CharSequence>? {
        if (getLayout() == null) {
            return null
        }
        val result = ArrayList<CharSequence>()
        val numVisibleLines: Int = getLayout().getLineCount()
        val text = getLayout().getText()
        var preStart = 0
        for (i in 0 until numVisibleLines) {
            val lend: Int = getLayout().getLineEnd(i)
            val subCs: CharSequence = text.subSequence(preStart, lend)
            result.add(subCs)
            preStart = lend
        }
        return result
    }

    /**
     * Draws the visual lines one per row in the style's color on white. The text size comes from
     * CryptoHelper.marginStart, not from the view's own text size.
     */
    fun renderToBitmap(): Bitmap? {
        val lines = getLines() ?: return null

        val canvasWidth: Float
        var theStyle: TextStyle?

        canvasWidth = 1.0f * CryptoHelper.marginStart

        val paddingX = ViewMetrics.density * 4
        val paddingY = ViewMetrics.density * 4

        val paint = Paint()
        Companion.applyPaintDefaults(paint)
        paint.setTextSize(canvasWidth)

        theStyle = jstyle ?: TextStyle.TextStyleFactory.getDefault()

        paint.setColor(theStyle.getColorInt())
        // Row height is descent minus ascent, and ascent is negative: ascent -16 with descent 4
        // gives 20 px per row.
        val lineH = paint.getFontMetrics().descent - paint.getFontMetrics().ascent


        var textWidth = 0
        for (line in lines) {
            val lineStr = line.toString()
            val rectBounds = Rect()
            paint.getTextBounds(lineStr, 0, lineStr.length, rectBounds)

            // The widest line sets the width, and the +1 keeps one spare pixel beyond each
            // measured bound.
            textWidth = Math.max(textWidth, rectBounds.width() + 1)
        }
        val bitmapWidth = textWidth + 2 * paddingX
        val canvasHeight = lines.size * lineH + 2 * paddingY
        // Padding of 4 density units on each side keeps both sizes above zero whenever density is
        // positive, even with no lines.
        if (bitmapWidth == 0f || canvasHeight == 0f)
            return null
        // Sizes of 5000 or more only log a warning; the bitmap is still created.
        if (bitmapWidth >= 5000 || canvasHeight >= 5000)
            Log.w("warning", "textSelectionImage - Too Big Bitmap - Check")
        val textSelectionImage: Bitmap = Bitmap.createBitmap(
            bitmapWidth.toInt(),
            canvasHeight.toInt(),
            Bitmap.Config.ARGB_8888
        )
        val bitmapCanvas = Canvas(textSelectionImage)
        bitmapCanvas.drawColor(Color.WHITE)

        // The first baseline sits one ascent below the top padding: ascent -16 with paddingY 8
        // puts it at 24, and each later line sits one row lower.
        var cur = -paint.getFontMetrics().ascent * 1.0f + paddingY
        for (line in lines) {
            val lineStr = line.toString()
            bitmapCanvas.drawText(lineStr, 0, lineStr.length, paddingX, cur, paint)
            cur += lineH
        }

        return textSelectionImage
    }

    /** The paste placement's name for [buildTextInfo]. */
    fun pickTextBox(orgPageSize: SizeF, pageScale: Float, zoom: Float): Pair<TextBox, Float>? =
        buildTextInfo(orgPageSize, pageScale, zoom)

    /** [buildTextInfo] for a page size as the PDF view reports it. */
    fun buildTextInfo(orgPageSize: com.belvirix.androidpdfium.util.Size, pageScale: Float, zoom: Float): Pair<TextBox, Float>? =
        buildTextInfo(SizeF(orgPageSize.width, orgPageSize.height), pageScale, zoom)

    /**
     * Returns null for empty text, a missing layout, a line count that differs from the view's, or
     * no lines. Sizes are measured in pixels at textSize times zoom and then divided by pageScale,
     * so a box 512 px wide at pageScale 1024 becomes 0.5 wide in page units. The second value is
     * the descent of the scaled paint.
     */
    fun buildTextInfo(orgPageSize: SizeF, pageScale: Float, zoom: Float): Pair<TextBox, Float>? {
        val text = getText()
        if (text != null && text.length == 0) {
            return null
        }
        val lines = getLines() ?: return null
        if (lines.size != getLineCount()) {
            Log.w("Convert Error", "Not match lineInfo for TextInfomation")
            return null
        }
        if (lines.size == 0) {
            return null
        }
        val curTextSize = getTextSize() * zoom
        var canvasWidth = 0.0f
        var canvasHeight = 0.0f
        val paint = Paint()
        Companion.applyPaintDefaults(paint)
        paint.setTextSize(curTextSize)
        // This margin pads each side of the measured text only on the fallback path with no parent
        // PDF view width.
        val margin = ViewMetrics.touchSlopRatio * pageScale

        val ascent = getPaint().getFontMetrics().ascent
        val descent = getPaint().getFontMetrics().descent
        val lineHeight = ViewMetrics.unitValue * (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) + 0.0f


        for (line in lines) {
            canvasWidth = Math.max(canvasWidth, paint.measureText(line.toString()))
        }

        val pdfView = getParentPDFView()
        // The parent PDF view's textboxWidth is used when one is available; otherwise the width is
        // twice the margin plus the widest line. Either result is then held to at least 1 px.
        var curWidth = pdfView?.textboxWidth ?: (2 * margin + canvasWidth)

        curWidth = Math.max(curWidth, 1.0f)
        canvasWidth = curWidth
        val editstyle = jstyle ?: TextStyle.TextStyleFactory.getDefault()
        // Paragraphs are built from the visual lines with the editor style. Height is lineHeight
        // times the line count, so three lines of 20 px give 60 px before dividing by pageScale.
        val paras = ParagraphBlock.ParagraphFactory.buildParagraphs(editstyle, lines)
        canvasHeight = lineHeight * lines.size
        val rect = RectF(0.0f, 0.0f, canvasWidth / pageScale, canvasHeight / pageScale)
        return Pair(TextBox(PageRect(rect), paras, text.toString(), null, 0.0), paint.getFontMetrics().descent)
    }

    fun applyEditingText(
        documentKey: String, curPageIndex: Int, textboxKey: String, edittingText: String,
        style: TextStyle, pageScale: Float
    ) {
        this.pageWidth = pageScale
        this.documentKey = String(documentKey.toCharArray())
        this.pageIndex = curPageIndex
        this.jstyle = TextStyle(style)
        val fontSize = style.fontSize.toFloat()
        setTextColor(style.getColorInt())
        // For example, fontSize 0.02 with pageScale 1024
        // gives about 20.5 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * pageWidth)
        setText(edittingText.toCharArray(), 0, edittingText.length)
        // Places the cursor after the last loaded character.
        setSelection(edittingText.length)
        this.editingTextboxKey = textboxKey
        // Cleared after setText, whose change callback has just set it, so a freshly loaded box
        // counts as unchanged.
        this.textDirtyFlag = false
    }

    fun loadTextInfo(
        documentKey: String, curPageIndex: Int, textInfo: TextBox,
        zoom: Float, pageScale: Float
    ) {
        // Loads a stored box through applyEditingText, using the box's key, its text and its first
        // style.
        applyEditingText(
            documentKey, curPageIndex, textInfo.key, textInfo.getText(),
            textInfo.getFirstStyle(), pageScale
        )
    }

    /**
     * A positive maxWidth is raised to at least 8 density units, so at density 2 a request of 10
     * px becomes 16 px. Zero or less uses minWidth as the maximum width.
     */
    fun applyMaxWidth(maxWidth: Int, minWidth: Int) {
        if (maxWidth > 0) {
            val margin = (ViewMetrics.density * 8).toInt()
            val safeMax = Math.max(margin, maxWidth)
            setMaxWidth(safeMax)
        } else {
            setMaxWidth(minWidth)
        }
    }

    /** [getParentPDFView] as a property, the form the editor reads. */
    val parentPDFView: AnnotationPDFView?
        @JvmName("parentPdfViewOrNull") get() = getParentPDFView()

    // Walks up the view hierarchy to the nearest AnnotationPDFView.
    fun getParentPDFView(): AnnotationPDFView? {
        var p = getParent()
        var result: AnnotationPDFView? = null
        // Stops at the first match, so the nearest AnnotationPDFView wins; the result is null if
        // none is found before the root.
        while (p != null) {
            if (p is AnnotationPDFView) {
                result = p as AnnotationPDFView
            }
            if (result != null) {
                break
            }
            p = p.getParent()
        }
        return result
    }

    inner class TextChangeWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            textDirtyFlag = true
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Lets the insertion action mode start without adding any items, and onPrepare reports that
     * nothing changed.
     */
    internal class InsertionActionCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    /**
     * Clears the menu the system supplied but still lets the mode start, so a selection shows no
     * menu items.
     */
    class SelectionActionCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
            menu.clear()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        return super.onTextContextMenuItem(id)
    }

    /**
     * true blocks long-click and text selection and also installs the empty-menu callbacks. false
     * restores both and removes the custom callbacks, so the platform menus come back.
     */
    fun setDisableLongClickForTextCopy(disble: Boolean) {
        if (disble) {
            setLongClickable(false)
            setTextIsSelectable(false)
            setCustomSelectionActionModeCallback(SelectionActionCallback())
            setCustomInsertionActionModeCallback(InsertionActionCallback())
        } else {
            setLongClickable(true)
            setTextIsSelectable(true)
            setCustomSelectionActionModeCallback(null)
            setCustomInsertionActionModeCallback(null)
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // The listener runs after the platform has stored the new selection, so it reads the
        // current bounds.
        super.onSelectionChanged(selStart, selEnd)
        selectionListener?.onEditorSelectionChanged(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Called after the view takes its new size, so the listener can read the resized bounds.
        selectionListener?.onEditorResized()
    }

    fun setSelectionChangedListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    fun setEditingMode(setMode: TextEditMode) {
        // Repeating the current mode returns here, so focus and the keyboard are not requested
        // again. Both editing modes get the border, focus and the soft keyboard. NONE hides the
        // view and the keyboard and forgets the page, and any other mode only drops the
        // background.
        if (mode == setMode)
            return
        if (setMode == TextEditMode.TEXT_EDITINGNEW || setMode == TextEditMode.TEXT_EDITING) {
            setBackgroundResource(R.drawable.new_textboxeditor_border_bg)
        } else {
            setBackground(null)
        }
        if (setMode == TextEditMode.TEXT_EDITING || setMode == TextEditMode.TEXT_EDITINGNEW) {
            setFocusableInTouchMode(true)
            requestFocus()
            val imm = getContext().getSystemService("input_method") as? InputMethodManager
            imm?.showSoftInput(this, 0)
        } else if (setMode == TextEditMode.NONE) {
            pageIndex = -1
            // Hides the keyboard unless it was shown forcibly.
            setVisibility(View.INVISIBLE)
            val imm = getContext().getSystemService("input_method") as? InputMethodManager
            imm?.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        }
        mode = setMode
    }

    fun setFontSizePt(size: Int) {
        val pt = size
        // For example, size 12 gives 0.015625, which at pageWidth 1024 comes to 16 px.
        val point = pt.toFloat() / 768.0f
        if (jstyle == null) {
            jstyle = TextStyle.TextStyleFactory.getDefault()
        }
        jstyle?.setFontSize(point)
        val pxTextSize = point * pageWidth
        setTextSize(TypedValue.COMPLEX_UNIT_PX, pxTextSize)
        textDirtyFlag = true

        // Updates savedStyle in memory only; no file is written here.
        savedStyle.setFontSize(point)
    }

    fun setPreviewStyleFontColor(coloor: Int) {
        setTextColor(coloor)
    }

    /**
     * Every text color, including those from applyEditingText and setPreviewStyleFontColor, passes
     * through the current color filter mode unless that mode is NORMAL.
     */
    override fun setTextColor(color: Int) {
        if (ConfigManager.viewerSettings.colorFilterMode() == ColorFilterMode.NORMAL.value) {
            super.setTextColor(color)
        } else {
            val filtered_color = ColorBlend.applyFilter(color, ConfigManager.viewerSettings.colorFilterMode())
            super.setTextColor(filtered_color)
        }
    }

    /**
     * Joins the paragraph texts with a newline between them and none after the last. jstyle comes
     * from the first span of the first paragraph that has spans, and a span without a style moves
     * the search to the next paragraph. An empty list gives empty text and a null jstyle.
     * textDirtyFlag is not cleared, so the setText call leaves it set.
     */
    fun setTextFromJColumn(jColumns: List<ParagraphBlock>) {
        jstyle = null
        val sb = StringBuilder()
        for (jcolumn in jColumns) {
            sb.append(jcolumn.paragraph.getText())
            if (jcolumn != ListUtils.lastItem(jColumns)) {
                sb.append("\n")
            }
            if (jstyle == null) {
                for (mArg in jcolumn.paragraph.spans) {
                    jstyle = mArg.style?.let { TextStyle(it) }
                    break
                }
            }
        }
        val text = sb.toString()
        setText(text.toCharArray(), 0, text.length)
    }
}
