/*
 * Fills in a new PDF page's settings from an export page entry: an opaque white background, a
 * rotation, and a size equal to the entry's frame. It is invoked as a function on the
 * configuration object.
 */
package app.document.core

import com.belvirix.androidpdfium.PdfNewPageConfiguration
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.Size

internal class PageConfigurer(private val pageEntry: DocumentManager.ExportSession.ExportPageInfo) : (PdfNewPageConfiguration) -> Unit
{
    override fun invoke(configuration: PdfNewPageConfiguration)
    {
        configuration.backgroundColor = Color(255, 255, 255, 255)
        // Only exact 90, 180 or 270 map to rotations; any other value, such as -90 or 360, gives
        // no rotation.
        configuration.pageRotation = when (pageEntry.pageRotate)
        {
            90.0f -> PdfRotation.ROTATION_90
            180.0f -> PdfRotation.ROTATION_180
            270.0f -> PdfRotation.ROTATION_270
            else -> PdfRotation.ROTATION_0
        }
        configuration.pageSize = Size(pageEntry.frame.width, pageEntry.frame.height)
    }
}
