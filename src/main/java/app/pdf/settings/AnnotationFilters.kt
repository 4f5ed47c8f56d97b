/*
 * Collects every PDF annotation subtype and converts a list of numeric subtype values into the
 * subtypes a filter should use. allAnnotationSubtypes supplies the full set. filterSubtypes takes
 * one of two paths. For old app versions, when the filter is not being cleared, it returns the
 * complement of the given values. Otherwise it looks up each value's subtype directly.
 * AnnotationFilters exposes the same conversion from an object and adds the render set, which is
 * every subtype except links.
 */
package app.pdf.settings

import androidx.collection.ArraySet
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import geometry.Version

/**
 * Returns a new set of all 28 subtypes on each call, so callers such as filterSubtypes can remove
 * entries from their own copy freely.
 */
fun allAnnotationSubtypes(): ArraySet<PdfAnnotationSubTypes> {
    val list = ArraySet<PdfAnnotationSubTypes>()
    list.add(PdfAnnotationSubTypes.UNKNOWN)
    list.add(PdfAnnotationSubTypes.TEXT)
    list.add(PdfAnnotationSubTypes.LINK)
    list.add(PdfAnnotationSubTypes.FREETEXT)
    list.add(PdfAnnotationSubTypes.LINE)
    list.add(PdfAnnotationSubTypes.SQUARE)
    list.add(PdfAnnotationSubTypes.CIRCLE)
    list.add(PdfAnnotationSubTypes.POLYGON)
    list.add(PdfAnnotationSubTypes.POLYLINE)
    list.add(PdfAnnotationSubTypes.HIGHLIGHT)
    list.add(PdfAnnotationSubTypes.UNDERLINE)
    list.add(PdfAnnotationSubTypes.SQUIGGLY)
    list.add(PdfAnnotationSubTypes.STRIKEOUT)
    list.add(PdfAnnotationSubTypes.STAMP)
    list.add(PdfAnnotationSubTypes.CARET)
    list.add(PdfAnnotationSubTypes.INK)
    list.add(PdfAnnotationSubTypes.POPUP)
    list.add(PdfAnnotationSubTypes.FILEATTACHMENT)
    list.add(PdfAnnotationSubTypes.SOUND)
    list.add(PdfAnnotationSubTypes.MOVIE)
    list.add(PdfAnnotationSubTypes.WIDGET)
    list.add(PdfAnnotationSubTypes.SCREEN)
    list.add(PdfAnnotationSubTypes.PRINTERMARK)
    list.add(PdfAnnotationSubTypes.TRAPNET)
    list.add(PdfAnnotationSubTypes.WATERMARK)
    list.add(PdfAnnotationSubTypes.THREED)
    list.add(PdfAnnotationSubTypes.RICHMEDIA)
    list.add(PdfAnnotationSubTypes.XFAWIDGET)
    return list
}

/**
 * A null appVersion skips the version check and uses the direct mapping below. For example, [3,
 * 3.7, 9] gives the toInt values 3, 3 and 9, so the result holds two subtypes.
 */
fun filterSubtypes(appVersion: String?, includeSubtypes: List<Number>, isClearFilter: Boolean): List<PdfAnnotationSubTypes> {
    if (appVersion != null) {
        val version = Version.Parser.parse(appVersion)
        // Up to version 0.0.4 the result is every subtype that is not in the given list
        if (version.major <= 0 && version.minor <= 0 && version.patch <= 4 && !isClearFilter) {
            // Matches are collected into removeList first and removed after the loop, because
            // removing them inside the loop would change the set being iterated.
            val annotationSubTypes = allAnnotationSubtypes()
            val removeList = ArraySet<PdfAnnotationSubTypes>()
            for (types in annotationSubTypes) {
                if (includeSubtypes.contains(types.value)) {
                    removeList.add(types)
                }
            }
            annotationSubTypes.removeAll(removeList)
            return annotationSubTypes.toList()
        }
    }
    // Duplicate values collapse in the set, so the result has one entry per distinct subtype
    // looked up.
    val resultList = ArraySet<PdfAnnotationSubTypes>()
    for (value in includeSubtypes) {
        resultList.add(PdfAnnotationSubTypes.getByValue(value.toInt()))
    }
    return resultList.toList()
}

/** The filters above under the holder name their callers reach them by. */
object AnnotationFilters {
    /**
     * The fully qualified call is needed because, inside this object, the bare name would resolve
     * to this member and call itself forever.
     */
    fun filterSubtypes(appVersion: String?, includeSubtypes: List<Number>, isClearFilter: Boolean): List<PdfAnnotationSubTypes> =
        app.pdf.settings.filterSubtypes(appVersion, includeSubtypes, isClearFilter)

    /** Subtypes drawn into page images: every kind but links, which are only tap targets. */
    fun getRenderFilters(): List<PdfAnnotationSubTypes> =
        allAnnotationSubtypes().filter { it != PdfAnnotationSubTypes.LINK }
}
