/*
 * Picks a CJK system font, loads it once into the shared typeface and paint, and applies it to
 * other paints when the default language is Korean, Japanese or Chinese. loadFallbackFont reads
 * the system font config through readFontConfig only for such a language. It keeps regular-weight
 * CJK .ttc entries in four slots: first match, Noto Serif, Noto Sans and other Noto. When no sans
 * font was found, it scans /system/fonts by file name. It then loads the first slot that is set,
 * in the order sans, serif, first match, other. fontsLoaded stops later calls from repeating the
 * work.
 */
package app.control

import android.graphics.Paint
import android.graphics.Typeface
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

object FontManager {
    val paint = Paint()
    /**
     * Read once, when the object is first used, so a locale change while the process runs is not
     * seen here.
     */
    val language: String = Locale.getDefault().language
    var typeface: Typeface? = null
    var fontPath: String? = null
    var fontsLoaded = false
    var cjkFallbackFont: FontEntry? = null
    var cjkSansFont: FontEntry? = null
    var cjkSerifFont: FontEntry? = null
    var cjkOtherFont: FontEntry? = null

    fun isCjkLanguage(lang: String?): Boolean {
        if (lang == null) {
            return false
        }
        // The whole string must match exactly, so a config tag like "zh-Hant" counts but "ja-JP"
        // does not.
        return lang == "ko" || lang == "ja" || lang == "zh" || lang == "zh-rCN" || lang == "zh-rTW" || lang == "zh-Hans" || lang == "zh-Hant" || lang == "zh-Bopo"
    }

    @Throws(IOException::class)
    fun readFontConfig(): FontConfig? {
        // system_fonts.xml is used only when fonts.xml is absent; with neither file the result is
        // null.
        var configFile = File("/system/etc/fonts.xml")
        val systemFontsFile = File("/system/etc/system_fonts.xml")
        if (!configFile.exists()) {
            if (systemFontsFile.exists()) {
                configFile = systemFontsFile
            } else {
                return null
            }
        }
        // Opening the stream can throw IOException to the caller, but parse errors are printed and
        // give null; finally closes the stream in both cases.
        val fileInputStream = FileInputStream(configFile)
        return try {
            FontConfig.parse(fileInputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            fileInputStream.close()
        }
    }

    fun loadFallbackFont() {
        var entry: FontEntry? = null
        if (fontsLoaded) {
            return
        }
        try {
            val itemList = readFontConfig()
            val list = itemList?.families
            if (list != null && isCjkLanguage(language)) {
                for (family in list) {
                    if (isCjkLanguage(family.lang)) {
                        for (fontEntry in family.fonts) {
                            val name = fontEntry.path
                            if (fontEntry.weight == 400 && name.contains("CJK", true) && name.contains(
                                    "ttc",
                                    true
                                )
                            ) {
                                // Each slot is set only while null, so the first matching entry in
                                // config order wins.
                                if (cjkFallbackFont == null) {
                                    cjkFallbackFont = fontEntry
                                }
                                // Non-Noto CJK .ttc entries can only fill cjkFallbackFont.
                                if (name.contains("Noto", true)) {
                                    if (name.contains("Serif", true)) {
                                        if (cjkSerifFont == null) {
                                            cjkSerifFont = fontEntry
                                        }
                                    } else if (name.contains(
                                            "Sans",
                                            true
                                        )
                                    ) {
                                        if (cjkSansFont == null) {
                                            cjkSansFont = fontEntry
                                        }
                                    } else if (cjkOtherFont == null) {
                                        cjkOtherFont = fontEntry
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures here, including IOException from readFontConfig, are only printed, and the
            // directory scan below still runs.
            e.printStackTrace()
        }
        if (cjkSansFont == null) {
            val file = File("/system/fonts")
            if (file.exists() && file.isDirectory) {
                val fileNames = file.list()
                if (fileNames != null) {
                    for (fileName in fileNames) {
                        if (fileName.contains("CJK", true) && fileName.contains(
                                "Noto",
                                true
                            ) && fileName.contains("Sans", true)
                        ) {
                            // entry keeps the last matching file seen; only a name with "Regular"
                            // sets cjkSansFont and ends the scan.
                            entry = FontEntry("/system/fonts/$fileName", 400)
                            if (fileName.contains("Regular")) {
                                cjkSansFont = entry
                                break
                            }
                        }
                    }
                }
            }
        }
        // With no "Regular" match, the last matching file from the scan becomes the sans font.
        cjkSansFont = entry ?: cjkSansFont
        val selectedFont = cjkSansFont ?: cjkSerifFont ?: cjkFallbackFont ?: cjkOtherFont
        if (selectedFont != null) {
            val fontFile = File(selectedFont.path)
            if (fontFile.exists()) {
                fontPath = selectedFont.path
                val loadedTypeface = Typeface.createFromFile(fontFile)
                typeface = loadedTypeface
                paint.setTypeface(loadedTypeface)
            }
        }
        // Set even when no font was found or loaded, so later calls never retry.
        fontsLoaded = true
    }

    fun applyFallbackTypeface(paint: Paint) {
        // Leaves the paint unchanged for other languages or when no font was loaded.
        if (isCjkLanguage(language) && typeface != null) {
            paint.setTypeface(typeface)
        }
    }
}
