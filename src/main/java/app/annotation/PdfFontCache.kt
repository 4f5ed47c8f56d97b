package app.annotation

import com.belvirix.androidpdfium.PdfFont

/**
 * Fonts loaded into the exported document, by file path, so each font file is embedded once per
 * export; they live in [AppStartupHelper.fontCache], which the export closes at its end.
 */
object PdfFontCache {
    fun getFont(path: String): PdfFont? = AppStartupHelper.fontCache[path]

    fun setFont(path: String, font: PdfFont?) {
        if (font != null) AppStartupHelper.fontCache[path] = font
    }
}
