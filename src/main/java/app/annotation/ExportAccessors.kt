package app.annotation

import annotation.TypedAnnotation
import annotation.TypedKey
import app.control.GuardedList
import app.drawing.model.StoragePaths
import app.drawing2.TextStyle
import app.pdf.settings.ExportSettings
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

// The export reaches the page's objects and the export options under these names.

/** The folder the user's documents live under. */
val StoragePaths.basePath: String get() = userFilesPath

fun DocumentPage.getPageKey(): String = pageKey

/** The page's object keys in drawing order. */
val PageObjectStore.keys: GuardedList<TypedKey> get() = annotations

fun PageObjectStore.createObject(type: Int, key: String): TypedAnnotation? = getObject(type, key)

/** The page's stored links. */
val PageObjectStore.linkObjects: ArrayList<annotation.LinkAnnotation> get() = objects

/** The image file is stored under the object's key. */
val CroppedImageObject.cacheName: String get() = key

val annotation.TextBox.firstStyle: TextStyle get() = getFirstStyle()

// Which kinds of objects the PDF export writes.
fun ExportSettings.isImageEnabled(): Boolean = includeImage

fun ExportSettings.isPenEnabled(): Boolean = includeDrawing

fun ExportSettings.isShapeEnabled(): Boolean = includeFigure

fun ExportSettings.isTextBoxEnabled(): Boolean = includeTextbox

fun ExportSettings.isStickyNoteEnabled(): Boolean = includeStickyNote
