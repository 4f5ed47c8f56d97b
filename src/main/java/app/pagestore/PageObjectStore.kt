/*
 * Holds one page's annotation objects in memory, as one keyed map per kind plus an ordered list of
 * typed keys, and moves them to and from JSON files named after the page key in an objects folder.
 * loadPage reads the key list first and then each kind through loadObjects, which picks an
 * ObjectFileIo reader by AnnotationType and installs a fresh map. saveObjects writes the key list
 * and then calls saveByType for each requested kind. Drawings can be deferred: the loaded flag
 * marks them unread until ensureDrawingsLoaded, which the drawing save path and buildLoadRequest
 * call first. Each read of a collection is bracketed by snapshot and reset on the guarded
 * containers.
 */
package app.pagestore

import android.util.ArrayMap
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import annotation.TypedKey
import app.control.GuardedList
import app.control.GuardedMap
import app.drawing.model.AnnotationType
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationPage
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JDrawingAnnotationTypeAdapter
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JDrawingTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JImageFileTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JMaskingAnnotationTypeAdapter
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JMaskingTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JShapeTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JStickynoteAnnoTypeAdapter
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JTextboxTypeAdapterForSerialize
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import geometry.FileStorage
import java.io.File
import java.io.FileReader
import java.io.StringWriter
import drawing.Drawable2
import save.ObjectLoadResult

/**
 * Per-page store for the document whose key is passed in. The collection fields are var so that
 * loading can replace them wholesale, while reset empties them in place.
 */
open class PageObjectStore(documentKey: String) {

    // When set, drawings are not loaded yet and are read from the document's objects folder on first use.
    var loaded: Boolean = false
    /**
     * Ordered list of the page's objects as type code plus key. findAnnotation uses it to route a
     * key to the right map, and saveObjects writes it on its own as <pageKey>.objects.
     */
    var annotations = GuardedList<TypedKey>()
    /**
     * Drawings keyed by their Drawable2 key, read from and written to <pageKey>.drawings for both
     * the ball-pen and highlighter drawing types. While loaded is set it can still hold whatever
     * it held before the page was loaded.
     */
    var drawings = GuardedMap<String, Shape>()
    /**
     * Ink annotations from <pageKey>.annotations, shared by the ball-pen and highlighter
     * annotation types.
     */
    var annotationObjects = GuardedMap<String, InkAnnotation>()
    /**
     * Text boxes from <pageKey>.texts.
     */
    var textBoxes = GuardedMap<String, TextBox>()
    /**
     * Cropped images from <pageKey>.images.
     */
    var images = GuardedMap<String, CroppedImageObject>()
    /**
     * Masking objects from <pageKey>.maskings.
     */
    var maskings = GuardedMap<String, ShapeInformation>()
    /**
     * Masking annotations from <pageKey>.maskingAnnotations.
     */
    var maskingAnnotations = GuardedMap<String, QuizAnnotation>()
    /**
     * Sticky notes from <pageKey>.stickynotes.
     */
    var stickyNotes = GuardedMap<String, StickyNote>()
    /**
     * Shapes from <pageKey>.shapes.
     */
    var shapes = GuardedMap<String, DrawingShape>()
    /**
     * A new String with the same characters as the argument. It builds the deferred-drawings path
     * in ensureDrawingsLoaded and is passed to the ObjectFileIo save methods.
     */
    val documentKey: String = String(documentKey.toCharArray())

    /**
     * Stateless file helpers. Every reader returns an empty list instead of throwing, and every
     * writer catches its exceptions and prints the stack trace. Files sit in objectsDir as
     * <pageKey>.<suffix>. For drawings, sticky notes, maskings, masking annotations and shapes,
     * the writer also keeps a <name>_back copy, and the matching reader falls back to it.
     */
    object ObjectFileIo {

        // Reads <pageKey>.objects with a default Gson into a mutable list. Any exception from
        // opening, parsing or spreading the result yields an empty list, as does a missing path or
        // a directory, so callers can't tell an empty page from an unreadable file.
        fun getPageObjects(objectsDir: String, pageKey: String): ArrayList<TypedKey> {
            // Example: objectsDir "/o" and pageKey "p1" give "/o/p1.objects".
            val directory = "%s/%s".format(
                objectsDir,
                "%s.%s".format(pageKey, "objects"),
            )
            val file = File(directory)
            return if (!(file.isFile && file.exists())) {
                arrayListOf()
            } else {
                try {
                    // use closes the reader whether parsing returns or throws.
                    FileReader(directory).use { reader ->
                        val array = Gson().fromJson(reader, Array<TypedKey>::class.java)
                        arrayListOf(*array)
                    }
                } catch (e: Exception) {
                    arrayListOf()
                }
            }
        }

        // Writes the key list to <pageKey>.objects, creating objectsDir first if it is missing.
        // There is no backup copy for this file.
        fun savePageObjects(objectsDir: String, docKey: String, pageKey: String, saveList: List<TypedKey>) {
            val dir = File(objectsDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val builder = GsonBuilder()
            // Only fields marked with Gson's @Expose are written. getPageObjects reads with a
            // default Gson, which simply fills the fields present in the file.
            builder.excludeFieldsWithoutExposeAnnotation()
            val gson = builder.create()

            val fileName = "%s.%s".format(
                pageKey,
                "objects")
            val path = FileStorage.resolvePath(objectsDir, fileName)
            // The writer is opened before the try, so a failure to open reaches the caller.
            // saveObjects wraps this call in its own try.
            val writer = FileStorage.openWriter(path)
            try {
                writer.use {
                    gson.toJson(saveList, writer)
                    writer.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reads <pageKey>.annotations, parsing each element with JDrawingAnnotationTypeAdapter.
        // There is no _back fallback: a missing, non-file or unparsable file gives an empty list.
        fun getAnnotations(objectsDir: String, pageKey: String): ArrayList<InkAnnotation> {
            val gson = GsonBuilder()
                .registerTypeAdapter(InkAnnotation::class.java, JDrawingAnnotationTypeAdapter())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "annotations",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            return if (!(file.isFile && file.exists())) {
                arrayListOf()
            } else {
                try {
                    val reader = FileReader(fullPath)
                    val array = gson.fromJson(reader, Array<InkAnnotation>::class.java)
                    val items = arrayListOf(*array)
                    reader.close()
                    items
                } catch (e: Exception) {
                    arrayListOf()
                }
            }
        }

        // Reads <pageKey>.drawings with fallback to the _back copy that saveDrawings writes before
        // the main file. If the main file does not exist, the result is empty without the backup
        // being checked. If it exists but has zero bytes, the backup is read instead.
        fun getDrawings(objectsDir: String, pageKey: String): ArrayList<Shape> {
            val gson = GsonBuilder()
                .registerTypeAdapter(Shape::class.java, JDrawingTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "drawings",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            if (!file.exists()) {
                return arrayListOf()
            }

            // Example: a 0-byte "/o/p1.drawings" makes usedPath "/o/p1.drawings_back", while a
            // 120-byte one keeps "/o/p1.drawings".
            val usedPath = if (file.length() <= 0L) {
                "%s_back".format(fullPath)
            } else {
                fullPath
            }

            return try {
                FileReader(usedPath).use { reader ->
                    val array = gson.fromJson(reader, Array<Shape>::class.java)
                    arrayListOf(*array)
                }
            } catch (e: Exception) {
                val backupPath = "%s_back".format(usedPath)
                val backupFile = File(backupPath)
                if (!backupFile.isFile || !backupFile.exists()) {
                    arrayListOf()
                } else {
                    try {
                        val reader = FileReader(backupPath)
                        val array = gson.fromJson(reader, Array<Shape>::class.java)
                        val items = arrayListOf(*array)
                        reader.close()
                        items
                    } catch (e2: Exception) {
                        arrayListOf()
                    }
                }
            }
        }

        // Same pattern as getAnnotations, applied to <pageKey>.images with
        // JImageFileTypeAdapterForSerialize. No backup is consulted.
        fun getImages(objectsDir: String, pageKey: String): ArrayList<CroppedImageObject> {
            val gson = GsonBuilder()
                .registerTypeAdapter(CroppedImageObject::class.java, JImageFileTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "images",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            return if (!(file.isFile && file.exists())) {
                arrayListOf()
            } else {
                try {
                    val reader = FileReader(fullPath)
                    val array = gson.fromJson(reader, Array<CroppedImageObject>::class.java)
                    val items = arrayListOf(*array)
                    reader.close()
                    items
                } catch (e: Exception) {
                    arrayListOf()
                }
            }
        }

        // Same pattern as getAnnotations, applied to <pageKey>.texts with
        // JTextboxTypeAdapterForSerialize. No backup is consulted.
        fun getTexts(objectsDir: String, pageKey: String): ArrayList<TextBox> {
            val gson = GsonBuilder()
                .registerTypeAdapter(TextBox::class.java, JTextboxTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "texts",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            return if (!(file.isFile && file.exists())) {
                arrayListOf()
            } else {
                try {
                    val reader = FileReader(fullPath)
                    val array = gson.fromJson(reader, Array<TextBox>::class.java)
                    val items = arrayListOf(*array)
                    reader.close()
                    items
                } catch (e: Exception) {
                    arrayListOf()
                }
            }
        }

        // Same fallback sequence as getDrawings, applied to <pageKey>.stickynotes and its _back
        // copy and parsed with JStickynoteAnnoTypeAdapter.
        fun getStickyNotes(objectsDir: String, pageKey: String): ArrayList<StickyNote> {
            val gson = GsonBuilder()
                .registerTypeAdapter(StickyNote::class.java, JStickynoteAnnoTypeAdapter())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "stickynotes",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            // Only the main file's existence gates the read. A _back file on its own is never
            // used.
            if (!file.exists()) {
                return arrayListOf()
            }

            val usedPath = if (file.length() <= 0L) {
                "%s_back".format(fullPath)
            } else {
                fullPath
            }

            return try {
                val reader = FileReader(usedPath)
                val array = gson.fromJson(reader, Array<StickyNote>::class.java)
                val items = arrayListOf(*array)
                reader.close()
                items
            } catch (e: Exception) {
                val backupPath = "%s_back".format(usedPath)
                val backupFile = File(backupPath)
                if (!backupFile.isFile || !backupFile.exists()) {
                    arrayListOf()
                } else {
                    try {
                        val reader = FileReader(backupPath)
                        val array = gson.fromJson(reader, Array<StickyNote>::class.java)
                        val items = arrayListOf(*array)
                        reader.close()
                        items
                    } catch (e2: Exception) {
                        arrayListOf()
                    }
                }
            }
        }

        // Same fallback sequence as getDrawings, applied to <pageKey>.maskings and parsed with
        // JMaskingTypeAdapterForSerialize.
        fun getMaskings(objectsDir: String, pageKey: String): ArrayList<ShapeInformation> {
            val gson = GsonBuilder()
                .registerTypeAdapter(ShapeInformation::class.java, JMaskingTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "maskings",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            if (!file.exists()) {
                return arrayListOf()
            }

            val usedPath = if (file.length() <= 0L) {
                "%s_back".format(fullPath)
            } else {
                fullPath
            }

            return try {
                val reader = FileReader(usedPath)
                val array = gson.fromJson(reader, Array<ShapeInformation>::class.java)
                val items = arrayListOf(*array)
                reader.close()
                items
            } catch (e: Exception) {
                val backupPath = "%s_back".format(usedPath)
                val backupFile = File(backupPath)
                if (!backupFile.isFile || !backupFile.exists()) {
                    arrayListOf()
                } else {
                    try {
                        val reader = FileReader(backupPath)
                        val array = gson.fromJson(reader, Array<ShapeInformation>::class.java)
                        val items = arrayListOf(*array)
                        reader.close()
                        items
                    } catch (e2: Exception) {
                        arrayListOf()
                    }
                }
            }
        }

        // Same fallback sequence as getDrawings, applied to <pageKey>.maskingAnnotations and
        // parsed with JMaskingAnnotationTypeAdapter.
        fun getMaskingAnnotations(objectsDir: String, pageKey: String): ArrayList<QuizAnnotation> {
            val gson = GsonBuilder()
                .registerTypeAdapter(QuizAnnotation::class.java, JMaskingAnnotationTypeAdapter())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "maskingAnnotations",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            if (!file.exists()) {
                return arrayListOf()
            }

            val usedPath = if (file.length() <= 0L) {
                "%s_back".format(fullPath)
            } else {
                fullPath
            }

            return try {
                val reader = FileReader(usedPath)
                val array = gson.fromJson(reader, Array<QuizAnnotation>::class.java)
                val items = arrayListOf(*array)
                reader.close()
                items
            } catch (e: Exception) {
                val backupPath = "%s_back".format(usedPath)
                val backupFile = File(backupPath)
                if (!backupFile.isFile || !backupFile.exists()) {
                    arrayListOf()
                } else {
                    try {
                        val reader = FileReader(backupPath)
                        val array = gson.fromJson(reader, Array<QuizAnnotation>::class.java)
                        val items = arrayListOf(*array)
                        reader.close()
                        items
                    } catch (e2: Exception) {
                        arrayListOf()
                    }
                }
            }
        }

        // Same fallback sequence as getDrawings, applied to <pageKey>.shapes and parsed with
        // JShapeTypeAdapterForSerialize.
        fun getShapes(objectsDir: String, pageKey: String): ArrayList<DrawingShape> {
            val gson = GsonBuilder()
                .registerTypeAdapter(DrawingShape::class.java, JShapeTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "shapes",
            )
            val fullPath = "%s/%s".format(objectsDir, fileName)
            val file = File(fullPath)
            if (!file.exists()) {
                return arrayListOf()
            }

            val usedPath = if (file.length() <= 0L) {
                "%s_back".format(fullPath)
            } else {
                fullPath
            }

            return try {
                val reader = FileReader(usedPath)
                val array = gson.fromJson(reader, Array<DrawingShape>::class.java)
                val items = arrayListOf(*array)
                reader.close()
                items
            } catch (e: Exception) {
                val backupPath = "%s_back".format(usedPath)
                val backupFile = File(backupPath)
                if (!backupFile.isFile || !backupFile.exists()) {
                    arrayListOf()
                } else {
                    try {
                        val reader = FileReader(backupPath)
                        val array = gson.fromJson(reader, Array<DrawingShape>::class.java)
                        val items = arrayListOf(*array)
                        reader.close()
                        items
                    } catch (e2: Exception) {
                        arrayListOf()
                    }
                }
            }
        }

        // Writes drawings backup first, so the main file is only replaced once a non-empty _back
        // copy with the same JSON exists. The JSON is built in memory first, so an exception
        // during serialization leaves both files untouched.
        fun saveDrawings(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            saveList: ArrayList<Shape>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(Shape::class.java, JDrawingTypeAdapterForSerialize())
                .create()

            val fileName = "%s.%s".format(
                pageKey,
                "drawings",
            )
            val fullPath = FileStorage.resolvePath(objectsDir, fileName)
            val writer = StringWriter()
            try {
                gson.toJson(saveList, writer)
                writer.flush()
                writer.close()
                val json = writer.toString()
                // An empty JSON string skips both writes.
                if (json.isNotEmpty()) {
                    // Step one: the _back file gets the new JSON. If the process stops right after
                    // this, getDrawings still reads the old main file, or reads this copy when the
                    // main file has zero bytes.
                    val backPath = "%s_back".format(fullPath)
                    val backWriter = FileStorage.openWriter(backPath)
                    backWriter.write(json)
                    backWriter.flush()
                    backWriter.close()

                    val backFile = File(backPath)
                    // Step two runs only when the backup is on disk with content. A 0-byte _back
                    // file after the write leaves the main file as it was.
                    if (backFile.exists() && backFile.length() > 0) {
                        val mainWriter = FileStorage.openWriter(fullPath)
                        mainWriter.write(json)
                        mainWriter.flush()
                        mainWriter.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Writes <pageKey>.annotations straight to the main file with no backup, which matches
        // getAnnotations reading no backup. The writer is opened before the try, so a failure to
        // open propagates to the caller.
        fun saveAnnotations(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            annoList: ArrayList<InkAnnotation>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(InkAnnotation::class.java, JDrawingAnnotationTypeAdapter())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "annotations",
            )
            val path = FileStorage.resolvePath(objectsDir, fileName)
            val writer = FileStorage.openWriter(path)
            try {
                writer.use {
                    gson.toJson(annoList, writer)
                    writer.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Writes <pageKey>.images directly, with no backup, in the same way as saveAnnotations.
        fun saveImages(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            imageList: ArrayList<CroppedImageObject>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(CroppedImageObject::class.java, JImageFileTypeAdapterForSerialize())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "images",
            )
            val path = FileStorage.resolvePath(objectsDir, fileName)
            val writer = FileStorage.openWriter(path)
            try {
                writer.use {
                    gson.toJson(imageList, writer)
                    writer.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Writes <pageKey>.texts directly, with no backup, in the same way as saveAnnotations.
        fun saveTexts(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            textList: ArrayList<TextBox>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(TextBox::class.java, JTextboxTypeAdapterForSerialize())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "texts",
            )
            val path = FileStorage.resolvePath(objectsDir, fileName)
            val writer = FileStorage.openWriter(path)
            try {
                writer.use {
                    gson.toJson(textList, writer)
                    writer.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same backup-then-main order as saveDrawings, applied to <pageKey>.stickynotes with
        // JStickynoteAnnoTypeAdapter.
        fun saveStickyNotes(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            saveList: ArrayList<StickyNote>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(StickyNote::class.java, JStickynoteAnnoTypeAdapter())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "stickynotes",
            )
            val fullPath = FileStorage.resolvePath(objectsDir, fileName)
            val writer = StringWriter()
            try {
                gson.toJson(saveList, writer)
                writer.flush()
                writer.close()
                val json = writer.toString()
                if (json.isNotEmpty()) {
                    val backPath = "%s_back".format(fullPath)
                    val backWriter = FileStorage.openWriter(backPath)
                    backWriter.write(json)
                    backWriter.flush()
                    backWriter.close()

                    val backFile = File(backPath)
                    if (backFile.exists() && backFile.length() > 0) {
                        val mainWriter = FileStorage.openWriter(fullPath)
                        mainWriter.write(json)
                        mainWriter.flush()
                        mainWriter.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same backup-then-main order as saveDrawings, applied to <pageKey>.maskings.
        fun saveMaskings(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            saveList: ArrayList<ShapeInformation>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(ShapeInformation::class.java, JMaskingTypeAdapterForSerialize())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "maskings",
            )
            val fullPath = FileStorage.resolvePath(objectsDir, fileName)
            val writer = StringWriter()
            try {
                gson.toJson(saveList, writer)
                writer.flush()
                writer.close()
                val json = writer.toString()
                if (json.isNotEmpty()) {
                    val backPath = "%s_back".format(fullPath)
                    val backWriter = FileStorage.openWriter(backPath)
                    backWriter.write(json)
                    backWriter.flush()
                    backWriter.close()

                    val backFile = File(backPath)
                    if (backFile.exists() && backFile.length() > 0) {
                        val mainWriter = FileStorage.openWriter(fullPath)
                        mainWriter.write(json)
                        mainWriter.flush()
                        mainWriter.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same backup-then-main order as saveDrawings, applied to <pageKey>.maskingAnnotations.
        fun saveMaskingAnnotations(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            saveList: ArrayList<QuizAnnotation>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(QuizAnnotation::class.java, JMaskingAnnotationTypeAdapter())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "maskingAnnotations",
            )
            val fullPath = FileStorage.resolvePath(objectsDir, fileName)
            val writer = StringWriter()
            try {
                gson.toJson(saveList, writer)
                writer.flush()
                writer.close()
                val json = writer.toString()
                if (json.isNotEmpty()) {
                    val backPath = "%s_back".format(fullPath)
                    val backWriter = FileStorage.openWriter(backPath)
                    backWriter.write(json)
                    backWriter.flush()
                    backWriter.close()

                    val backFile = File(backPath)
                    if (backFile.exists() && backFile.length() > 0) {
                        val mainWriter = FileStorage.openWriter(fullPath)
                        mainWriter.write(json)
                        mainWriter.flush()
                        mainWriter.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Same backup-then-main order as saveDrawings, applied to <pageKey>.shapes.
        fun saveShapes(
            objectsDir: String,
            documentKey: String,
            pageKey: String,
            saveList: ArrayList<DrawingShape>,
        ) {
            val gson = GsonBuilder()
                .registerTypeAdapter(DrawingShape::class.java, JShapeTypeAdapterForSerialize())
                .create()
            val fileName = "%s.%s".format(
                pageKey,
                "shapes",
            )
            val fullPath = FileStorage.resolvePath(objectsDir, fileName)
            val writer = StringWriter()
            try {
                gson.toJson(saveList, writer)
                writer.flush()
                writer.close()
                val json = writer.toString()
                if (json.isNotEmpty()) {
                    val backPath = "%s_back".format(fullPath)
                    val backWriter = FileStorage.openWriter(backPath)
                    backWriter.write(json)
                    backWriter.flush()
                    backWriter.close()

                    val backFile = File(backPath)
                    if (backFile.exists() && backFile.length() > 0) {
                        val mainWriter = FileStorage.openWriter(fullPath)
                        mainWriter.write(json)
                        mainWriter.flush()
                        mainWriter.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    class MaskingSortKey(
        val pageSection: AnnotationPage,
        @JvmField
        val score: Int,
        val maskingKey: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MaskingSortKey) return false
            if (pageSection != other.pageSection) return false
            if (score != other.score) return false
            if (maskingKey != other.maskingKey) return false
            return true
        }

        /**
         * Combines the same three fields that equals compares with a multiplier of 31, so equal
         * keys hash alike. Example: a pageSection hash of 5, score 2 and maskingKey hash 7 give
         * (5*31+2)*31+7 = 4874.
         */
        override fun hashCode(): Int {
            var result = pageSection.hashCode()
            result = 31 * result + score
            result = 31 * result + maskingKey.hashCode()
            return result
        }

        override fun toString(): String {
            return "MaskingSortKey(" + "pageSection=" + pageSection + ", score=" + score + ", maskingKey=" + maskingKey + ")"
        }
    }

    /**
     * Reloads the page from objectsPath and returns whether it ran. A null path returns false and
     * leaves every collection as it was. The key list and the seven non-drawing kinds are always
     * reread, and each replaces its map even when its file is absent. Drawings are read now only
     * when loadAllObjects is false. When it is true, loaded is set and drawings keeps its previous
     * contents until ensureDrawingsLoaded reads the document's own objects folder.
     */
    fun loadPage(objectsPath: String?, pageKey: String, loadAllObjects: Boolean): Boolean {
        if (objectsPath == null) {
            return false
        }

        // A new GuardedList replaces the old one rather than refilling it, so a reference to the
        // previous list held elsewhere keeps the old entries.
        annotations = GuardedList(
            ObjectFileIo.getPageObjects(objectsPath, pageKey),
        )

        if (loadAllObjects) {
            loaded = true
        } else {
            loadObjects(objectsPath, pageKey, AnnotationType.drawingBallPen)
            loaded = false
        }

        // Only the ball-pen constants are passed here. loadObjects maps each highlighter constant
        // to the same file and map, so these calls cover highlighters too.
        loadObjects(objectsPath, pageKey, AnnotationType.annotationBallPen)
        loadObjects(objectsPath, pageKey, AnnotationType.imageFile)
        loadObjects(objectsPath, pageKey, AnnotationType.textbox)
        loadObjects(objectsPath, pageKey, AnnotationType.masking)
        loadObjects(objectsPath, pageKey, AnnotationType.annotationMasking)
        loadObjects(objectsPath, pageKey, AnnotationType.stickyNote)
        loadObjects(objectsPath, pageKey, AnnotationType.shape)

        return true
    }

    /**
     * Reads one kind from objectsPath and installs it as a fresh GuardedMap keyed by each item's
     * Drawable2 key, replacing the matching field. Highlighter types share the ball-pen files and
     * maps. A null path, or a type outside the handled ones, returns without changing anything. A
     * missing or unreadable file installs an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadObjects(objectsPath: String?, pageKey: String, annotationType: AnnotationType) {
        if (objectsPath == null) {
            return
        }
        val path = objectsPath
        // sources is typed List<*> because each branch returns a list with a different element
        // type.
        val sources: List<*> = when (annotationType) {
            AnnotationType.drawingBallPen, AnnotationType.drawingHighlighter -> {
                ObjectFileIo.getDrawings(path, pageKey)
            }
            AnnotationType.annotationBallPen, AnnotationType.annotationHighlighter -> {
                ObjectFileIo.getAnnotations(path, pageKey)
            }
            AnnotationType.imageFile -> {
                ObjectFileIo.getImages(path, pageKey)
            }
            AnnotationType.textbox -> {
                ObjectFileIo.getTexts(path, pageKey)
            }
            AnnotationType.masking -> {
                ObjectFileIo.getMaskings(path, pageKey)
            }
            AnnotationType.annotationMasking -> {
                ObjectFileIo.getMaskingAnnotations(path, pageKey)
            }
            AnnotationType.stickyNote -> {
                ObjectFileIo.getStickyNotes(path, pageKey)
            }
            AnnotationType.shape -> {
                ObjectFileIo.getShapes(path, pageKey)
            }
            else -> return
        }

        // Every loaded item must be a Drawable2, or this cast throws. When two items share a key,
        // the later one in the file wins.
        val pairs = sources.map { item -> (item as Drawable2).key to item }
        val map = ArrayMap<String, Any>()
        for ((key, value) in pairs) {
            map[key] = value
        }

        // These unchecked casts only relabel the map's value type. The entries are whatever the
        // reader chosen above returned for the same annotationType, so the two when blocks must
        // stay in step.
        when (annotationType) {
            AnnotationType.drawingBallPen, AnnotationType.drawingHighlighter -> {
                this.drawings = GuardedMap(map as ArrayMap<String, Shape>)
            }
            AnnotationType.annotationBallPen, AnnotationType.annotationHighlighter -> {
                this.annotationObjects = GuardedMap(map as ArrayMap<String, InkAnnotation>)
            }
            AnnotationType.imageFile -> {
                this.images = GuardedMap(map as ArrayMap<String, CroppedImageObject>)
            }
            AnnotationType.textbox -> {
                this.textBoxes = GuardedMap(map as ArrayMap<String, TextBox>)
            }
            AnnotationType.masking -> {
                this.maskings = GuardedMap(map as ArrayMap<String, ShapeInformation>)
            }
            AnnotationType.annotationMasking -> {
                this.maskingAnnotations = GuardedMap(map as ArrayMap<String, QuizAnnotation>)
            }
            AnnotationType.stickyNote -> {
                this.stickyNotes = GuardedMap(map as ArrayMap<String, StickyNote>)
            }
            AnnotationType.shape -> {
                this.shapes = GuardedMap(map as ArrayMap<String, DrawingShape>)
            }
            else -> {}
        }
    }

    /**
     * Writes one kind to the path, creating the directory first; a null path writes nothing.
     * Highlighter types save to the same file as their ball-pen counterparts. A type outside the
     * handled ones returns only after the directory has been created.
     */
    @Suppress("UNCHECKED_CAST")
    fun saveByType(ojectsPath: String?, pageKey: String, annotationType: AnnotationType) {
        if (ojectsPath == null) {
            return
        }
        ojectsPath.let { path ->
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        val documentKey = this.documentKey

        when (annotationType) {
            AnnotationType.drawingBallPen, AnnotationType.drawingHighlighter -> {
                // While drawings are deferred, the map may not hold this page's drawings yet.
                // Loading them first keeps the save from replacing the file with that content.
                ensureDrawingsLoaded(pageKey)
                // The cast succeeds only if GuardedMap.toList returns an ArrayList at run time;
                // any other List type throws ClassCastException here.
                val saveList = drawings.toList() as ArrayList<Shape>
                ObjectFileIo.saveDrawings(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.annotationBallPen, AnnotationType.annotationHighlighter -> {
                val saveList = annotationObjects.toList() as ArrayList<InkAnnotation>
                ObjectFileIo.saveAnnotations(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.imageFile -> {
                val saveList = images.toList() as ArrayList<CroppedImageObject>
                ObjectFileIo.saveImages(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.textbox -> {
                val saveList = textBoxes.toList() as ArrayList<TextBox>
                ObjectFileIo.saveTexts(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.masking -> {
                val saveList = maskings.toList() as ArrayList<ShapeInformation>
                ObjectFileIo.saveMaskings(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.annotationMasking -> {
                val saveList = maskingAnnotations.toList() as ArrayList<QuizAnnotation>
                ObjectFileIo.saveMaskingAnnotations(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.stickyNote -> {
                val saveList = stickyNotes.toList() as ArrayList<StickyNote>
                ObjectFileIo.saveStickyNotes(ojectsPath, documentKey, pageKey, saveList)
            }
            AnnotationType.shape -> {
                val saveList = shapes.toList() as ArrayList<DrawingShape>
                ObjectFileIo.saveShapes(ojectsPath, documentKey, pageKey, saveList)
            }
            else -> return
        }
    }

    /**
     * Finds the first entry in the object list with this key and resolves it through getObject
     * using that entry's type code. reset runs on both paths, and on the match path before
     * getObject, so the list's read is closed before the type map is read. Returns null if no
     * entry matches or if the type's map lacks the key.
     */
    fun findAnnotation(key: String): TypedAnnotation? {
        val list = annotations.snapshot("getAnnotation")
        for (item in list) {
            if (item.key == key) {
                annotations.reset()
                return getObject(item.type, item.key)
            }
        }
        annotations.reset()
        return null
    }

    /**
     * Routes an integer type code to the matching map and reads the key inside that map's
     * snapshot/reset pair. Both drawing codes read drawings, both annotation codes read
     * annotationObjects, and an unknown code gives null. The drawing branch does not call
     * ensureDrawingsLoaded, so while loaded is set it reads drawings as they stand.
     */
    fun getObject(type: Int, key: String): TypedAnnotation? {
        return when {
            type == AnnotationType.drawingBallPen.value ||
                type == AnnotationType.drawingHighlighter.value -> {
                // The snapshot's return value is not used. The lookup goes through the map itself,
                // between the snapshot and reset calls.
                drawings.snapshot("getDrawingObject")
                val result = drawings[key]
                drawings.reset()
                result
            }
            type == AnnotationType.annotationBallPen.value ||
                type == AnnotationType.annotationHighlighter.value -> {
                annotationObjects.snapshot("getAnnotationObject")
                val result = annotationObjects[key]
                annotationObjects.reset()
                result
            }
            type == AnnotationType.textbox.value -> {
                getTextBox(key)
            }
            type == AnnotationType.imageFile.value -> {
                getImage(key)
            }
            type == AnnotationType.masking.value -> {
                maskings.snapshot("getMaskingObject")
                val result = maskings[key]
                maskings.reset()
                result
            }
            type == AnnotationType.annotationMasking.value -> {
                getAnnotationMasking(key)
            }
            type == AnnotationType.stickyNote.value -> {
                getStickyNote(key)
            }
            type == AnnotationType.shape.value -> {
                shapes.snapshot("getFigureObject")
                val result = shapes[key]
                shapes.reset()
                result
            }
            else -> null
        }
    }

    /**
     * Single-key read of images between snapshot and reset; null when the key is absent.
     */
    fun getImage(key: String): CroppedImageObject? {
        images.snapshot("getImageObject")
        val result = images[key]
        images.reset()
        return result
    }

    /**
     * Single-key read of maskingAnnotations between snapshot and reset; null when the key is
     * absent.
     */
    fun getAnnotationMasking(key: String): QuizAnnotation? {
        maskingAnnotations.snapshot("getAnnotationMaskingObject")
        val result = maskingAnnotations[key]
        maskingAnnotations.reset()
        return result
    }

    /**
     * Single-key read of stickyNotes between snapshot and reset; null when the key is absent.
     */
    fun getStickyNote(key: String): StickyNote? {
        stickyNotes.snapshot("getStickynoteObject")
        val result = stickyNotes[key]
        stickyNotes.reset()
        return result
    }

    /**
     * Single-key read of textBoxes between snapshot and reset; null when the key is absent.
     */
    fun getTextBox(key: String): TextBox? {
        textBoxes.snapshot("getTextBoxObject")
        val result = textBoxes[key]
        textBoxes.reset()
        return result
    }

    /**
     * Empties every collection in place and clears loaded, so no deferred drawing load stays
     * pending. Because clear is used instead of new containers, references obtained earlier from
     * the fields, getDrawings or getShapes also see the emptied collections.
     */
    fun reset() {
        loaded = false

        annotations.clear()
        drawings.clear()
        annotationObjects.clear()
        textBoxes.clear()
        images.clear()
        maskings.clear()
        maskingAnnotations.clear()
        stickyNotes.clear()
        shapes.clear()
    }

    /**
     * Returns the key of every entry in the object list, in list order and with duplicates kept,
     * without changing the list. An empty list gives an empty result.
     */
    fun eraseAnnotationCommit(): ArrayList<String> {
        val list = ArrayList<String>()
        for (item in annotations.snapshot("eraseAnnotationCommit")) {
            list.add(item.key)
        }
        annotations.reset()
        return list
    }

    /**
     * Packages what one kind's file needs without touching any file: the path
     * objectsPath/<pageKey>.<suffix>, a Gson with that kind's adapter, a flag and the current
     * objects. The suffixes match the ObjectFileIo readers; for example, objectsPath "/o", pageKey
     * "p1" and textbox give "/o/p1.texts". A null path or an unhandled type returns null.
     */
    fun buildLoadRequest(
        objectsPath: String?,
        pageKey: String,
        annotationType: AnnotationType,
    ): ObjectLoadResult? {
        if (objectsPath == null) {
            return null
        }

        val basePath: String
        val gson: Gson
        val map: List<*>
        val usesResourceFallback: Boolean

        when (annotationType) {
            AnnotationType.drawingBallPen, AnnotationType.drawingHighlighter -> {
                // Deferred drawings are loaded first, so the list handed out reflects this page's
                // file.
                ensureDrawingsLoaded(pageKey)
                gson = GsonBuilder()
                    .registerTypeAdapter(Shape::class.java, JDrawingTypeAdapterForSerialize())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "drawings"))
                map = drawings.toList()
                // usesResourceFallback is true only for the two drawing types and for shape; every
                // other kind passes false.
                usesResourceFallback = true
            }
            AnnotationType.annotationBallPen, AnnotationType.annotationHighlighter -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(InkAnnotation::class.java, JDrawingAnnotationTypeAdapter())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "annotations"))
                map = annotationObjects.toList()
                usesResourceFallback = false
            }
            AnnotationType.imageFile -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(CroppedImageObject::class.java, JImageFileTypeAdapterForSerialize())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "images"))
                map = images.toList()
                usesResourceFallback = false
            }
            AnnotationType.textbox -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(TextBox::class.java, JTextboxTypeAdapterForSerialize())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "texts"))
                map = textBoxes.toList()
                usesResourceFallback = false
            }
            AnnotationType.masking -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(ShapeInformation::class.java, JMaskingTypeAdapterForSerialize())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "maskings"))
                map = maskings.toList()
                usesResourceFallback = false
            }
            AnnotationType.annotationMasking -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(QuizAnnotation::class.java, JMaskingAnnotationTypeAdapter())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "maskingAnnotations"))
                map = maskingAnnotations.toList()
                usesResourceFallback = false
            }
            AnnotationType.stickyNote -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(StickyNote::class.java, JStickynoteAnnoTypeAdapter())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "stickynotes"))
                map = stickyNotes.toList()
                usesResourceFallback = false
            }
            AnnotationType.shape -> {
                gson = GsonBuilder()
                    .registerTypeAdapter(DrawingShape::class.java, JShapeTypeAdapterForSerialize())
                    .create()
                basePath = "%s/%s".format(objectsPath, "%s.%s".format(pageKey, "shapes"))
                map = shapes.toList()
                usesResourceFallback = true
            }
            else -> return null
        }

        return ObjectLoadResult(basePath, gson, usesResourceFallback, map)
    }

    /**
     * Writes the object list, then each selected kind through saveByType; saveAll selects all
     * eight kinds. Asking for either drawing type, or either annotation type, saves the shared
     * file once. Example: {drawingHighlighter, textbox} with saveAll false writes
     * <pageKey>.objects, <pageKey>.drawings and <pageKey>.texts. With a null path nothing is
     * written, since saveByType also returns early.
     */
    fun saveObjects(
        objectsPath: String?,
        pageKey: String,
        annotationTypes: Set<AnnotationType>,
        saveAll: Boolean,
    ) {
        if (objectsPath != null) {
            try {
                // Errors from writing the list are dropped. reset sits after the try and catch, so
                // it runs whether the write succeeds or fails.
                val saveList = annotations.snapshot("saveObjectItems")
                ObjectFileIo.savePageObjects(objectsPath, documentKey, pageKey, saveList)
            } catch (_: Exception) {
            }
            annotations.reset()
        }

        val drawingBallPen = AnnotationType.drawingBallPen
        if (drawingBallPen in annotationTypes ||
            AnnotationType.drawingHighlighter in annotationTypes ||
            saveAll
        ) {
            saveByType(objectsPath, pageKey, drawingBallPen)
        }

        val annotationBallPen = AnnotationType.annotationBallPen
        if (annotationBallPen in annotationTypes ||
            AnnotationType.annotationHighlighter in annotationTypes ||
            saveAll
        ) {
            saveByType(objectsPath, pageKey, annotationBallPen)
        }

        if (AnnotationType.imageFile in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.imageFile)
        }
        if (AnnotationType.textbox in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.textbox)
        }
        if (AnnotationType.masking in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.masking)
        }
        if (AnnotationType.annotationMasking in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.annotationMasking)
        }
        if (AnnotationType.stickyNote in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.stickyNote)
        }
        if (AnnotationType.shape in annotationTypes || saveAll) {
            saveByType(objectsPath, pageKey, AnnotationType.shape)
        }
    }

    /**
     * Performs the deferred drawing load once. While loaded is set, it reads <pageKey>.drawings
     * from StoragePaths.userFilesPath/Documents/<documentKey>/objects and then clears the flag, so
     * later calls do nothing until loadPage defers again. Example: userFilesPath "/u" and
     * documentKey "d1" give "/u/Documents/d1/objects". This path is built here and is not taken
     * from the objectsPath the caller used elsewhere.
     */
    fun ensureDrawingsLoaded(pageKey: String) {
        if (loaded) {
            loadObjects(
                "%s/%s".format(
                    "%s/%s".format(
                        "%s/%s".format(
                            StoragePaths.userFilesPath,
                            "Documents",
                        ),
                        documentKey,
                    ),
                    "objects",
                ),
                pageKey,
                AnnotationType.drawingBallPen,
            )
            // The flag is cleared even when the file was missing and the map came back empty, so a
            // later call won't retry.
            loaded = false
        }
    }

    /**
     * Reads of the page's object list under the snapshot/reset pairing: [queryObjects] takes the
     * snapshot, [clear] ends the read (the list itself is left as it is).
     */
    inner class ObjectQuery {
        /**
         * Reads the outer annotations field at each call, so once loadPage swaps in a new list,
         * queries see it. Pair each call with clear, as the other reads in this class do.
         */
        fun queryObjects(log: String): List<TypedKey> = annotations.snapshot(log)

        fun clear() = annotations.reset()
    }

    /** The writing fragment's access to the object list. */
    val store = ObjectQuery()

    @JvmName("drawingsNow")
    fun getDrawings(): GuardedMap<String, Shape> = drawings

    /**
     * Same as drawingsNow, for the shapes map: it is renamed shapesNow to avoid clashing with the
     * property getter, and it returns the live field.
     */
    @JvmName("shapesNow")
    fun getShapes(): GuardedMap<String, DrawingShape> = shapes
}
