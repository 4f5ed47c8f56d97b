package app.document.core

import android.util.ArrayMap
import androidx.activity.b_2
import androidx.activity.i_2
import androidx.appcompat.app.j_2
import app.cloudsync.FeatureFlags
import app.control.FileUtils
import app.drawing.model.ActionType
import app.drawing.model.ItemState
import app.drawing.model.StoragePaths
import app.fileitem.ItemListWrapper
import app.pagestore.PageObjectStore
import app.pdf.session.CacheRegistry
import storage.StorageDirectory
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.LinkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedKey
import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2
import com.belvirix.flexciljsonmodel.jsonmodel.document.TemplateInfoTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.fileitem.JBelvirixDocumentListAdapter
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.google.gson.GsonBuilder
import template.PageEntryList
import textio.TextStreams
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException

/**
 * Helpers for checking, loading and copying document-list, template and per-page annotation files.
 * Lists loaded here replace the lists held in CacheRegistry.
 */
object DocumentManager {

    /**
     * Both ends of the reference need a document key, and each key must resolve to an item in
     * CacheRegistry. If either is missing, the result is false.
     */
    fun isReferenceValid(ref: Reference2): Boolean {
        val fromDoc = ref.source.docKey ?: return false
        val toDoc = ref.destination.docKey ?: return false
        CacheRegistry.findDocumentItem(fromDoc) ?: return false
        CacheRegistry.findDocumentItem(toDoc) ?: return false
        return true
    }

    /**
     * Returns true only when no top-level entry is a document and no top-level directory yields a
     * PDF from findFirstPdf. The first match returns false without checking the rest.
     */
    fun areAllDocumentsReady(): Boolean {
        for (item in CacheRegistry.documentList) {
            if (item.isDocument()) {
                return false
            } else if (item.isDirectory()) {
                item.findFirstNote()
                if (item.findFirstPdf() != null) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The first element is true only when the item is found, is a document and is in
     * ItemState.valid. The second element is always null.
     */
    fun checkFileItemValid(fileItemKey: String): Pair<Boolean, Any?> {
        val fileItem = findFileItem(fileItemKey, true) ?: return Pair(false, null)
        if (!fileItem.isDocument()) {
            return Pair(false, null)
        }

        val cid = fileItem.documentKey
        val isWriteEnabled = FeatureFlags.overwriting && FeatureFlags.overwriting
        if (fileItem.state != ItemState.valid) {
            return Pair(false, null)
        }
        return Pair(true, null)
    }

    /**
     * Returns false for a missing path, for text with no extractable JSON block, and for a block
     * that fails to parse. Parse exceptions are swallowed rather than thrown.
     */
    @Throws(FileNotFoundException::class)
    fun isValidDocumentListFile(filePath: String): Boolean {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()

        val file = File(filePath)
        // Checked before opening the reader, so a missing file returns false instead of throwing
        // FileNotFoundException.
        if (!file.isFile || !file.exists()) {
            return false
        }

        val fileContent = TextStreams.readText(FileReader(filePath))
        val jsonContent = extractJsonBlock(fileContent) ?: return false

        try {
            val itemListWrapper: ItemListWrapper? =
                gson.e(ItemListWrapper::class.java, jsonContent)
            if (itemListWrapper != null) {
                return true
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * A missing list file returns without touching CacheRegistry.documentList. On a parse failure
     * the current list is kept, unless the backup below loads.
     */
    @Throws(IOException::class)
    fun loadDocumentList(isOldVersion: Boolean) {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(ItemListWrapper::class.java, JBelvirixDocumentListAdapter())
        val gson = builder.create()

        val jsonFilePath = StoragePaths.documentsListPath
        if (!b_2.e(jsonFilePath, "fileName", jsonFilePath).let { it.isFile && it.exists() }) {
            return
        }

        // Opened outside the try so the finally block below can always close it, whichever
        // recovery path runs.
        val reader = FileReader(jsonFilePath)
        try {
            val itemListWrapper = gson.fromJson(reader, ItemListWrapper::class.java)
            val cache = CacheRegistry.templateFiles
            CacheRegistry.documentList = itemListWrapper.rootList
        } catch (e: Exception) {
            e.printStackTrace()
            // Recovery only runs for old-version data. Otherwise the failure is only printed and
            // the method returns normally.
            if (isOldVersion) {
                // The file is repaired only when a JSON block can still be pulled out and parsed.
                // The backup is tried whether or not a repair ran.
                if (isValidDocumentListFile(jsonFilePath)) {
                    repairDocumentListFile(jsonFilePath)
                }

                // The backup sits next to the list file with "_back" appended, e.g.
                // "/data/list.json" becomes "/data/list.json_back".
                val backupFileName =
                    java.lang.String.format("%s_back", jsonFilePath) as String
                try {
                    val backupReader = FileReader(backupFileName)
                    val backupWrapper = gson.fromJson(backupReader, ItemListWrapper::class.java)
                    val cache = CacheRegistry.templateFiles
                    CacheRegistry.documentList = backupWrapper.rootList
                    backupReader.close()
                } catch (backupException: Exception) {
                    backupException.printStackTrace()
                }
            }
        } finally {
            reader.close()
        }
    }

    /**
     * Never throws. A failed path check, a parse error or a null parse result all yield an empty
     * PageEntryList.
     */
    fun loadTemplateInfo(filePath: String): PageEntryList {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(
            PageEntryList::class.java,
            TemplateInfoTypeAdapterForSerialize()
        )
        val gson = builder.create()

        if (!i_2.y(filePath)) {
            return PageEntryList()
        }

        return try {
            val reader = FileReader(filePath)
            val entryList = gson.fromJson(reader, PageEntryList::class.java)
            reader.close()
            // A null result throws here, inside the try, so it also falls back to an empty list.
            entryList!!
        } catch (_: Exception) {
            PageEntryList()
        }
    }

    /**
     * Copies every per-page object file from the source page into the destination page and gives
     * each copied object a fresh key. All old-to-new key pairs are collected in remap. A kind
     * whose copy call returns false is skipped, and its objects get no new keys.
     */
    fun copyPageAnnotations(
        srcDocumentDir: String,
        srcPageKey: String,
        dstDocKey: String,
        dstDocumentDir: String,
        dstPageKey: String,
        pageKeyMappings: Map<String, String>,
        referenceKeyMap: MutableMap<String, String>,
        objRefRemap: ArrayMap<String, ArrayMap<String, String>>?,
    ) {
        val srcAnnotDir = StorageDirectory.Paths.joinPath(srcDocumentDir, "objects")
        val dstAnnotDir = StorageDirectory.Paths.joinPath(dstDocumentDir, "objects")

        // Every destination file below is written into this directory, so it must exist before the
        // first copy.
        val dstDir = File(dstAnnotDir)
        if (!dstDir.exists()) {
            dstDir.mkdirs()
        }

        val remap = ArrayMap<String, String>()

        // Each kind lives in "<objects dir>/<pageKey>.<suffix>", e.g. page key "p1" gives
        // ".../objects/p1.drawings".
        val srcDrawPath = StorageDirectory.Paths.joinPath(srcAnnotDir, srcPageKey + ".drawings")
        val dstDrawPath = StorageDirectory.Paths.joinPath(dstAnnotDir, dstPageKey + ".drawings")

        // Keys are reset on the copy read back from the destination, so the source page's files
        // keep their original keys.
        if (FileUtils.copyWithTag(srcDrawPath, dstDrawPath, "__copyAnnotationFiles_dra", true)) {
            val drawings = PageObjectStore.ObjectFileIo.getDrawings(dstAnnotDir, dstPageKey)
            for (item in drawings) {
                val shape = item as Shape
                val oldKey = shape.key
                // Without new keys, the copied objects would share keys with the source page's
                // objects.
                shape.resetKey()
                remap[oldKey] = shape.key
            }
            PageObjectStore.ObjectFileIo.saveDrawings(dstAnnotDir, dstDocKey, dstPageKey, drawings)
        }

        val srcShapePath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".shapes", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstShapePath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".shapes", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(srcShapePath, dstShapePath, "__copyAnnotationFiles_shape", true)) {
            val drawingShapes = PageObjectStore.ObjectFileIo.getShapes(dstAnnotDir, dstPageKey)
            for (item in drawingShapes) {
                val shape = item as DrawingShape
                val oldKey = shape.key
                shape.resetKey()
                remap[oldKey] = shape.key
            }
            PageObjectStore.ObjectFileIo.saveShapes(dstAnnotDir, dstDocKey, dstPageKey, drawingShapes)
        }

        val srcAnnotationPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".annotations", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstAnnotationPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".annotations", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(srcAnnotationPath, dstAnnotationPath, "__copyAnnotationFiles_anno", true)) {
            val annotations = PageObjectStore.ObjectFileIo.getAnnotations(dstAnnotDir, dstPageKey)
            for (item in annotations) {
                val annotation = item as InkAnnotation
                val oldKey = annotation.key
                annotation.resetKey()
                remap[oldKey] = annotation.key
            }
            PageObjectStore.ObjectFileIo.saveAnnotations(dstAnnotDir, dstDocKey, dstPageKey, annotations)
        }

        val srcTextPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".texts", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstTextPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".texts", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(srcTextPath, dstTextPath, "__copyAnnotationFiles_txt", true)) {
            val textBoxes = PageObjectStore.ObjectFileIo.getTexts(dstAnnotDir, dstPageKey)
            for (item in textBoxes) {
                val textBox = item as TextBox
                val oldKey = textBox.key
                textBox.resetKey()
                // Text boxes and images are the only kinds reported to the caller through
                // referenceKeyMap.
                referenceKeyMap[oldKey] = textBox.key
                remap[oldKey] = textBox.key
            }
            PageObjectStore.ObjectFileIo.saveTexts(dstAnnotDir, dstDocKey, dstPageKey, textBoxes)
        }

        val srcImagePath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".images", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstImagePath = b_2.k(
            arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".images", dstAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        // This collects image keys so the image attachment files, which are named by key, can be
        // copied under their new names below.
        val attachmentMap = ArrayMap<String, String>()
        if (FileUtils.copyWithTag(srcImagePath, dstImagePath, "__copyAnnotationFiles_imgs", true)) {
            val images = PageObjectStore.ObjectFileIo.getImages(dstAnnotDir, dstPageKey)
            for (item in images) {
                val image = item as CroppedImageObject
                val oldKey = image.key
                image.resetKey()
                attachmentMap[oldKey] = image.key
                referenceKeyMap[oldKey] = image.key
                remap[oldKey] = image.key
            }
            PageObjectStore.ObjectFileIo.saveImages(dstAnnotDir, dstDocKey, dstPageKey, images)
        }

        val srcLinkPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".hyperlinks", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstLinkPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".hyperlinks", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(srcLinkPath, dstLinkPath, "__copyAnnotationFiles_hyp", true)) {
            val links = LinkAnnotation.LinkStore.loadLinks(dstAnnotDir, dstPageKey)
            val filteredLinks = mutableListOf<LinkAnnotation>()
            for (item in links) {
                val link = item as LinkAnnotation
                // Only goto links are filtered or retargeted. Every other link type is kept and
                // rekeyed.
                if (link.actionType == ActionType.goto.value) {
                    // Page links copied into another document are kept only if their target page is copied too
                    val isSameDocument = srcDocumentDir == dstDocumentDir
                    if (isSameDocument || pageKeyMappings.containsKey(link.link)) {
                        val oldKey = link.key
                        link.resetKey()
                        remap[oldKey] = link.key
                        // In a same-document copy, a link whose target page has no mapping keeps
                        // its original target.
                        val target = pageKeyMappings[link.link]
                        if (target != null) {
                            link.link = target
                        }
                    } else {
                        filteredLinks.add(link)
                    }
                } else {
                    val oldKey = link.key
                    link.resetKey()
                    remap[oldKey] = link.key
                }
            }
            // Dropped links are never added to remap, so the object list below keeps their old
            // keys.
            links.removeAll(filteredLinks)
            LinkAnnotation.LinkStore.saveLinks(dstAnnotDir, dstDocKey, dstPageKey, links)
        }

        val srcMaskPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".maskings", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstMaskPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".maskings", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(srcMaskPath, dstMaskPath, "__copyAnnotationFiles_Masking", true)) {
            val maskings = PageObjectStore.ObjectFileIo.getMaskings(dstAnnotDir, dstPageKey)
            for (item in maskings) {
                val masking = item as ShapeInformation
                val oldKey = masking.key
                masking.resetKey()
                remap[oldKey] = masking.key
            }
            PageObjectStore.ObjectFileIo.saveMaskings(dstAnnotDir, dstDocKey, dstPageKey, maskings)
        }

        val srcQuizPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".maskingAnnotations", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstQuizPath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".maskingAnnotations", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(
                srcQuizPath,
                dstQuizPath,
                "__copyAnnotationFiles_MaskingAnno",
                true
            )
        ) {
            val quizzes = PageObjectStore.ObjectFileIo.getMaskingAnnotations(dstAnnotDir, dstPageKey)
            for (item in quizzes) {
                val quiz = item as QuizAnnotation
                val oldKey = quiz.key
                quiz.resetKey()
                remap[oldKey] = quiz.key
            }
            PageObjectStore.ObjectFileIo.saveMaskingAnnotations(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                quizzes
            )
        }

        val srcNotePath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".stickynotes", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstNotePath = String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".stickynotes", dstAnnotDir, "basePath", "subPath")
            )
        )
        if (FileUtils.copyWithTag(
                srcNotePath,
                dstNotePath,
                "__copyAnnotationFiles_StickyNote",
                true
            )
        ) {
            val stickyNotes = PageObjectStore.ObjectFileIo.getStickyNotes(dstAnnotDir, dstPageKey)
            for (item in stickyNotes) {
                val note = item as StickyNote
                val oldKey = note.key
                note.resetKey()
                remap[oldKey] = note.key
            }
            PageObjectStore.ObjectFileIo.saveStickyNotes(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                stickyNotes
            )
        }

        val srcAttachDir = java.lang.String.format("%s/%s", srcDocumentDir, "attachment/image") as String
        val dstAttachDir = b_2.k(
            arrayOf(dstDocumentDir, "attachment/image"),
            2, "%s/%s", "format(...)"
        )

        // Must run after the image step has filled attachmentMap. For example,
        // "attachment/image/<oldKey>" is copied to "attachment/image/<newKey>".
        for ((key, value) in attachmentMap.entries) {
            val srcFile = b_2.k(
                arrayOf(srcAttachDir, key),
                2, "%s/%s", "format(...)"
            )
            val dstFile = java.lang.String.format("%s/%s", dstAttachDir, value) as String
            FileUtils.copyWithTag(srcFile, dstFile, "__copyAnnotationFiles_imgatt", true)
        }

        val srcObjListPath = b_2.k(
            arrayOf(
                srcAnnotDir,
                j_2.i(srcPageKey, ".objects", srcAnnotDir, "basePath", "subPath")
            ),
            2, "%s/%s", "format(...)"
        )
        val dstObjListPath = java.lang.String.format(
            "%s/%s",
            *arrayOf(
                dstAnnotDir,
                j_2.i(dstPageKey, ".objects", dstAnnotDir, "basePath", "subPath")
            )
        )
        // This step has to come after every other kind, because it rewrites the page's object list
        // using the keys gathered in remap.
        if (FileUtils.copyWithTag(
                srcObjListPath,
                dstObjListPath,
                "__copyAnnotationFiles_objlist",
                true
            )
        ) {
            val objectList = PageObjectStore.ObjectFileIo.getPageObjects(dstAnnotDir, dstPageKey)
            val newObjectList = mutableListOf<TypedKey>()
            for (key in objectList) {
                // Keys with no entry in remap are kept unchanged. This covers dropped links and
                // kinds whose file copy returned false.
                val newKey = remap.getOrDefault(key.key, key.key) as String
                val type = key.type
                val typedKey = TypedKey(type, newKey)
                newObjectList.add(typedKey)
            }
            PageObjectStore.ObjectFileIo.savePageObjects(
                dstAnnotDir,
                dstDocKey,
                dstPageKey,
                newObjectList
            )
        }

        // Keyed by the source page key, so the caller can look up each page's key changes. A null
        // map skips this.
        objRefRemap?.put(srcPageKey, remap)
    }

}
