package undo

import android.graphics.PointF
import android.graphics.RectF
import annotation.DrawingShape
import annotation.ShapeInformation
import annotation.TypedAnnotation
import annotation.TypedKey
import app.audio.AudioRecorder
import app.bookmark.AudioBookmarkSync
import app.control.GuardedList
import app.document.core.DocumentManager
import app.drawing2.PageRect
import app.pagestore.PageObjectStore
import app.pdf.session.CacheRegistry
import app.settings.AudioSettings
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

// The undo commands reach the page store, the annotations and the audio sync under these names.

/** The page's object keys in drawing order. */
val PageObjectStore.objectList: GuardedList<TypedKey> get() = annotations

fun PageObjectStore.findObject(key: String): TypedAnnotation? = findAnnotation(key)

var <E> GuardedList<E>.cachedSnapshot: List<E>?
    get() = snapshot
    set(value) {
        snapshot = value
    }

var GuardedList<*>.editing: Boolean
    get() = writing
    set(value) {
        writing = value
    }

/** Waits (at most about 3 seconds) until readers are done before the list is changed. */
fun GuardedList<*>.prepareEdit() = waitForReadingEnd()

fun PageRect.toRect(): RectF = toRectF()

fun CroppedImageObject.updateFrame(newFrame: RectF) = setFrame(newFrame)

fun CroppedImageObject.updateCropRatio(cropRatio: PageRect) = setCropBox(cropRatio)

fun CroppedImageObject.updateAngle(angle: Double) = setRotation(angle)

val ShapeInformation.strokeWidth: Float get() = getStrokeWidth()

var DrawingShape.controlPointList: MutableList<PointF>
    get() = controlPoints
    set(value) = setControlPointList(value)

/** The note references of an open document; null when the document is not open. */
fun DocumentManager.getNoteRefs(documentKey: String): ArrayList<ReferenceLink>? =
    CacheRegistry.documentCache[documentKey]?.noteRefs

/** The recording in progress, if any. */
val AudioRecorder.currentAudio: AudioBookmarkSync? get() = currentDoc

/** Objects added while audio plays are bookmarked to the play position only with this setting on. */
fun AudioSettings.isEnabled(): Boolean = useAddAudioSyncInPlaying()

/** The recording's start time; a play position in seconds is added to it to give the bookmark time. */
val AudioBookmarkSync.baseTime: Double get() = timestamp

/** What is left of a shape after the split eraser, as [DrawingShape.splitShapes] cuts it. */
val DrawingShape.subShapes: ArrayList<DrawingShape> get() = splitShapes()
