/*
 * Imports purchased premium content of four kinds: templates, sticker packs, stickers and
 * planners. handle picks the path from a type string. Templates and sticker packs are unzipped
 * with the content password into a freshly cleared temp folder, and listener objects that receive
 * this class finish the work. Planners go straight to DocumentManager.importDocument. The sticker
 * path walks the content folder, copies listed template and planner files into app storage and
 * collects .flx backups. It restores them one by one through processRestoreStep, which after the
 * last item remaps recording IDs and cross-document references using the SearchIndex shared across
 * all steps.
 */
package app.restore2

import android.content.Context
import app.callbacks2.ProcessingLayoutController
import app.document.core.DocumentManager
import app.document.core.RestoreInfo as RestoreItem
import app.document.core.SearchIndex
import app.drawing.model.DocumentKind
import app.download3.TempPaths
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.purchase.store.StoreLauncher
import app.restore.RestoreFileUtils
import androidx.collection.ArrayMap
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateCategory
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import common.ArrayUtils
import util.ListUtils
import files.DirectoryUtils
import geometry.FileStorage
import geometry.FileUtils
import geometry.ZipUtils2
import recording.AudioRecordingReferences
import java.io.File
import java.io.FileReader
import kotlin.jvm.internal.Ref
import app.restore2.ImportResultCallback as ImportResultHandler
import app.restore2.UnzipTemplateCallback as TemplateUnzipListener
import app.restore2.UnzipPremiumTemplateCallback as StickerPackUnzipListener
import app.restore2.FileCleanupImportCallback as StickerRestoreListener

/**
 * Acts as an ActionHandler; context is used only to look up localized progress messages.
 */
class PremiumFileImporter(val context: Context) : ActionHandler {

    interface ImportCallback {
        fun onSuccess()
        fun onError()
        fun onMessage(message: String)
    }

    /**
     * Null-tolerant wrapper: with no controller both calls do nothing, so restore code can report
     * progress without null checks.
     */
    class ProgressReporter(private val p: ProcessingLayoutController?) {
        fun reportProgress(message: String) {
            p?.setMessageText(message)
        }
        fun finish() {
            p?.hideProgress()
        }
    }

    /**
     * Any type string other than the four handled ones does nothing and invokes none of the
     * callbacks. Results reach the caller through the listener objects, which get the callbacks
     * and, except for Planner, the shared result handler.
     */
    override fun handle(
        contentId: String,
        type: String,
        model: PremiumManager.PremiumExtractData,
        progressCallback: (String) -> Unit,
        completeCallback: () -> Unit,
        errorCallback: (String) -> Unit
    ) {
        // Every call starts from an empty pcontents folder under the temp path, because leftovers
        // from an earlier import are deleted first.
        val targetPath = String.format("%s/%s", TempPaths.getTempPath(), "pcontents")
        val f = File(targetPath)
        if (f.exists()) {
            DirectoryUtils.deleteRecursively(f)
        }
        f.mkdirs()

        val copyright = model.detail.copyright ?: ""
        val pw = model.detail.pw ?: ""
        val pwBytes = pw.toByteArray(Charsets.UTF_8)

        // Progress message shared with the result handler, updated per content type
        val progressMessage = Ref.ObjectRef<String>()
        // Defaults to the sticker message, and each branch overwrites it before work starts.
        // Because the handler holds the Ref rather than the string, it sees the latest value.
        progressMessage.element = context.getString(R.string.progressing_msg_create_primium_sticker)
        val resultHandler = ImportResultHandler(progressCallback, progressMessage, completeCallback, errorCallback)
        val path = model.filePath

        when (type) {
            "Template" -> {
                val message = context.getString(R.string.progressing_msg_create_primium_template)
                progressMessage.element = message
                progressCallback.invoke(message)
                // Extracts into targetPath; the listener is given targetPath and contentId to
                // continue the import from the extracted files.
                ZipUtils2.unzipSafely(
                    path,
                    targetPath,
                    String(pwBytes, Charsets.UTF_8),
                    TemplateUnzipListener(this, progressCallback, path, errorCallback, contentId, targetPath, resultHandler)
                )
            }
            "StickerPack" -> {
                val message = context.getString(R.string.progressing_msg_create_primium_sticker)
                progressMessage.element = message
                // The listener is given the whole model in addition to the paths, unlike the
                // template listener.
                ZipUtils2.unzipSafely(
                    path,
                    targetPath,
                    pw,
                    StickerPackUnzipListener(this, progressCallback, path, errorCallback, contentId, targetPath, model, resultHandler)
                )
            }
            "Sticker" -> {
                val message = context.getString(R.string.progressing_msg_create_primium_sticker)
                progressMessage.element = message
                // Both destination folders must exist before collectPurchasedFiles copies list
                // items into them.
                val str_path = StoragePaths.getTemplatePath()
                val f_template = File(str_path)
                if (!f_template.exists()) {
                    f_template.mkdirs()
                }
                val str_path2 = StoragePaths.getPlannerPath()
                val f_planner = File(str_path2)
                if (!f_planner.exists()) {
                    f_planner.mkdirs()
                }

                val flxFileList: ArrayList<String> = ArrayList()
                val categoryList: ArrayList<TemplateCategory> = ArrayList()

                // Gather flx files from the content folder recursively
                val contentsDir = File(path)
                // Reads model.filePath directly, so this branch never touches the pcontents folder
                // cleared above.
                collectPurchasedFiles(contentsDir, flxFileList, categoryList)

                // The listener serves as the progress controller for the restore and wraps the
                // shared result handler and the content folder.
                processBelvirixFiles(ListUtils.toList(flxFileList), StickerRestoreListener(resultHandler, contentsDir))
            }
            "Planner" -> {
                val message = context.getString(R.string.progressing_msg_create_primium_planner)
                progressMessage.element = message
                progressCallback.invoke(message)
                val listener = PlannerImportListener(this, progressCallback, completeCallback, path, errorCallback)
                DocumentManager.importDocument(path, pw, DocumentKind.type_planner, model.detail.content, null, null, copyright, listener)
            }
        }
    }

    /**
     * Walks a tree recursively. Each directory holding a list JSON file has its items copied into
     * the template or planner folder, and every file whose path ends in flx, in any case, is
     * collected. Directories are still searched after their list is handled, so nested lists are
     * found too.
     */
    fun collectPurchasedFiles(file: File, flxFileList: ArrayList<String>, categoryList: ArrayList<TemplateCategory>) {
        val template_file_path = StoragePaths.getTemplatePath()
        val planner_file_path = StoragePaths.getPlannerPath()
        if (file.isDirectory) {
            val arrFiles = file.listFiles()
            val list_path = String.format("%s/%s", file.absolutePath, "list")
            val f = File(list_path)
            if (f.exists()) {
                val gson: Gson = GsonBuilder().create()
                val reader = FileReader(f.absolutePath)
                try {
                    val temp_category = ArrayList<TemplateItem>()

                    // A parse failure throws into the catch, which skips this list but not the
                    // recursion into the folder's children.
                    val category: TemplateCategory = gson.fromJson(reader, TemplateCategory::class.java)
                    for (t_item in category.items) {
                        val temp_file_path = FileStorage.BitmapDecoder.getAbsolutePath(file.absolutePath, t_item.fileName)
                        // isPlanner alone decides the destination folder, and the same flag picks
                        // the folder used in the containment check below.
                        val template_file_path2 =
                            if (t_item.isPlanner) {
                                FileStorage.BitmapDecoder.getAbsolutePath(planner_file_path, t_item.fileName)
                            } else {
                                FileStorage.BitmapDecoder.getAbsolutePath(template_file_path, t_item.fileName)
                            }

                        // Source and destination must both resolve strictly inside their folders.
                        // A fileName such as ../x escapes, so the item is skipped without copying.
                        if (!isInsideFolder(file.absolutePath, temp_file_path) ||
                            !isInsideFolder(if (t_item.isPlanner) planner_file_path else template_file_path, template_file_path2)
                        ) {
                            continue
                        }

                        val bResult = app.control.FileUtils.copyFile(temp_file_path, template_file_path2, "preparePurchasedRestoreFile", true)
                        if (!bResult) {
                            temp_category.add(t_item)
                        }
                    }
                    // The category is added even when some of its items were skipped or failed to
                    // copy.
                    categoryList.add(category)
                } catch (je: Exception) {
                    // an unreadable list file is skipped
                } finally {
                    // Closed in finally so a parse error does not leave the reader open.
                    reader.close()
                }
            }
            arrFiles?.forEach { collectPurchasedFiles(it, flxFileList, categoryList) }
        } else if (file.isFile && file.absolutePath.endsWith("flx", true)) {
            flxFileList.add(file.absolutePath)
        }
    }

    /**
     * Keeps only existing files whose extension after the last dot is exactly lowercase flx, so
     * a.FLX, which the case-insensitive walk accepts, is dropped here.
     */
    fun processBelvirixFiles(flxFileList: List<String>, callback: ProcessingLayoutController) {
        callback.showProgress(null)
        val flxList = ArrayList<RestoreItem>()
        for (path in flxFileList) {
            val f = File(path)
            if (f.exists() && path.substringAfterLast("/").substringAfterLast(".") == "flx") {
                flxList.add(RestoreItem(f, null))
            }
        }

        // One SearchIndex with a null key is shared by every restore step, and the final step
        // reads its key and indexes.
        if (flxList.isNotEmpty()) {
            val key = SearchIndex()
            key.key = null
            processRestoreStep(0, flxList, key, ProgressReporter(callback))
        }
        // onFinished runs whether or not anything was restored, after processRestoreStep returns.
        callback.onFinished()
    }

    /**
     * Restores the item at index, then recurses with index + 1, so recursion depth equals the list
     * size. Only the call for the last index runs the recording and reference fix-ups. With three
     * items, calls run for 0, 1 and 2, and only the call for 2 reaches the post-processing.
     */
    fun processRestoreStep(index: Int, flxFileList: ArrayList<RestoreItem>, key: SearchIndex, p: ProgressReporter) {
        val item = ListUtils.getOrNull(index, flxFileList)
        val itemPath = item?.file?.path
        // A path containing a fixed sticker book name switches the progress text to the sticker
        // message.
        if (itemPath != null && itemPath.contains("2021 Sticker Book by Belvirix")) {
            p.reportProgress(context.getString(R.string.progressing_msg_create_sticker))
        }
        if (item != null) {
            // A failed restore clears the decoder cache and hides progress, but the chain still
            // moves on to the next item.
            try {
                DocumentManager.restoreDocumentFromBackup(item, key)
            } catch (e: Exception) {
                e.printStackTrace()
                FileStorage.BitmapDecoder.clear()
                p.finish()
            }
        }

        if (index + 1 >= flxFileList.size) {
            // The backup folder is the flexcilbackup cache folder if it holds an info entry.
            // Otherwise the first subfolder containing info is used, and if none does, or the
            // folder cannot be listed, the root stays.
            var path = String.format("%s/%s", StoragePaths.userCachePath, "restore/flexcilbackup")
            var f = File(path)
            val files = f.list()
            if (files != null && !ArrayUtils.contains(files, "info")) {
                val subDirs = f.listFiles()
                if (subDirs != null) {
                    for (dir in subDirs) {
                        if (dir.isDirectory) {
                            val dirFiles = dir.list()
                            if (dirFiles != null && ArrayUtils.contains(dirFiles, "info")) {
                                path = dir.absolutePath
                                break
                            }
                        }
                    }
                }
            }

            path = String.format("%s/%s", path, "Recordings")
            f = File(path)
            // Maps old recording UUIDs to new ones and is filled by restoreAudioFiles for each
            // .fab file found.
            val recordNewUUIDs = ArrayMap<String, String>()
            if (f.isDirectory && f.exists()) {
                f.listFiles()?.forEach {
                    val str_path = it.absolutePath
                    if (str_path.substringAfterLast("/").substringAfterLast(".") == "fab") {
                        RestoreFileUtils.restoreAudioFiles(str_path, key, recordNewUUIDs)
                    }
                }

                // For each document file in wordIndex, its recording list is rebuilt from the new
                // IDs, and an old ID with no mapping is dropped. For example, ids [a, b] with only
                // a mapped to a2 saves [a2].
                for (iter in key.wordIndex.entries) {
                    val fileName = iter.value
                    val reference = AudioRecordingReferences.DocumentInfoFactory.load(fileName)
                    if (reference?.recordingIds != null) {
                        val node = AudioRecordingReferences()
                        for (uuid in reference.recordingIds!!) {
                            val path2 = recordNewUUIDs.getOrDefault(uuid, null) ?: continue
                            node.add(path2)
                        }
                        AudioRecordingReferences.DocumentInfoFactory.save(fileName, node)
                    }
                }
            }

            // Runs only if restore set key.key to a folder, whose .Reference subfolder holds the
            // references to relink. Note that path is reused here for each reference file.
            key.key?.let {
                val basePath = String.format("%s/%s", it, ".Reference")
                val referenceFile = File(basePath)
                if (referenceFile.exists()) {
                    referenceFile.list()?.forEach {
                        path = String.format("%s/%s", basePath, it)
                        val newReference = ReferenceLink.ReferenceStore.loadCompressedReference(path)
                        if (newReference != null) {
                            val str_source_tag = newReference.source.documentKey
                            val str_source_tag_uuid = newReference.source.pageKey
                            // Old document keys map to new document IDs through wordIndex.
                            // pageIndex for that new ID then maps old tags via byTag and old
                            // annotation keys via byDate.
                            val str_source_uuid = key.wordIndex[str_source_tag]
                            val str_source_parent_uuid = key.pageIndex[str_source_uuid]?.byTag?.get(str_source_tag_uuid)

                            val str_destination_tag = newReference.destination.documentKey
                            val str_destination_tag_uuid = newReference.destination.pageKey
                            val str_destination_page_id = newReference.destination.getAnnotationKey()
                            val str_destination_uuid = key.wordIndex[str_destination_tag]
                            val str_destination_parent_uuid = key.pageIndex[str_destination_uuid]?.byTag?.get(str_destination_tag_uuid)
                            val str_destination_page_uuid = key.pageIndex[str_destination_uuid]?.byDate?.get(str_destination_page_id)

                            // Only a reference whose five IDs all resolve is rewritten and saved;
                            // any miss leaves it as it was.
                            if (str_source_uuid != null && str_source_parent_uuid != null && str_destination_uuid != null && str_destination_parent_uuid != null && str_destination_page_uuid != null) {
                                newReference.source.setPage(str_source_uuid, str_source_parent_uuid)
                                newReference.destination.setAnnotation(str_destination_uuid, str_destination_parent_uuid, str_destination_page_uuid)
                                newReference.saveReference()

                                // Each end that is loaded in the cache registry records the
                                // reference key and saves its info file.
                                CacheRegistry.findDocumentItem(str_source_uuid)?.document?.let { n0_doc ->
                                    n0_doc.addReference(newReference.key)
                                    n0_doc.saveInfo(n0_doc.infoFilePath, false)
                                }
                                CacheRegistry.findDocumentItem(str_destination_uuid)?.document?.let { n0_doc ->
                                    n0_doc.addReference(newReference.key)
                                    n0_doc.saveInfo(n0_doc.infoFilePath, false)
                                }
                            }
                        }
                    }
                }
            }

            // Saves the document list and clears the decoder cache once all items and fix-ups are
            // done.
            DocumentManager.saveDocumentList(false)
            FileStorage.BitmapDecoder.clear()
        } else {
            processRestoreStep(index + 1, flxFileList, key, p)
        }
    }

    /**
     * Same walk as collectPurchasedFiles but for templates. Items are stamped with productId,
     * store update time, sub-category and hash, then copied along with their thumbnails. They are
     * merged into a saved premium category when one exists, and flx files are collected as before.
     */
    fun collectTemplateFiles(
        file: File,
        flxFileList: ArrayList<String>,
        categoryList: ArrayList<TemplateCategory>,
        productId: String
    ) {
        val template_file_path = StoragePaths.getTemplatePath()
        val assetsPath = StoragePaths.assetsPath
        val template_thumbnail_folder = String.format("%s/%s", assetsPath, "Template Thumbnail")

        if (file.isDirectory) {
            val arrFiles = file.listFiles()
            val list_path = String.format("%s/%s", file.absolutePath, "list")
            val f = File(list_path)
            if (f.exists()) {
                val gson: Gson = GsonBuilder().create()
                val reader = FileReader(f.absolutePath)
                try {
                    val temp_category = ArrayList<TemplateItem>()

                    val category: TemplateCategory = gson.fromJson(reader, TemplateCategory::class.java)
                    
                    var bIsSavedCategory = false
                    var addCategory = TemplateCategory()
                    // Picks the last saved premium section not named Basic. If there is none,
                    // bIsSavedCategory stays false and the parsed category is added instead.
                    for (tempCategory in TemplateDataController.getSerializePremiumSection()) {
                        if (tempCategory.name != "Basic") {
                            addCategory = tempCategory
                            bIsSavedCategory = true
                        }
                    }

                    for (t_item in category.items) {
                        val temp_file_path = FileStorage.BitmapDecoder.getAbsolutePath(file.absolutePath, t_item.fileName)
                        val template_file_path2 = FileStorage.BitmapDecoder.getAbsolutePath(template_file_path, t_item.fileName)

                        val temp_thumbnail_path = FileStorage.BitmapDecoder.getAbsolutePath(file.absolutePath, t_item.thumbnailName)
                        // The thumbnail name comes from the file name, for example Dots.pdf
                        // becomes Dots.jpg in the thumbnail folder.
                        val template_thumbnail_path = FileStorage.BitmapDecoder.getAbsolutePath(
                            template_thumbnail_folder, 
                            t_item.fileName.replace(".pdf", ".jpg")
                        )

                        // All four paths, for the file and thumbnail at source and destination,
                        // must resolve inside their folders or the item is skipped.
                        if (!isInsideFolder(file.absolutePath, temp_file_path) ||
                            !isInsideFolder(template_file_path, template_file_path2) ||
                            !isInsideFolder(file.absolutePath, temp_thumbnail_path) ||
                            !isInsideFolder(template_thumbnail_folder, template_thumbnail_path)
                        ) {
                            continue
                        }

                        t_item.contentId = productId
                        
                        // Take the update time from the matching store item
                        val itemDetails = StoreLauncher.categoryMap["Template"]
                        // If several store items share the content ID, the last match sets
                        // updateTime; with no match the parsed value stays.
                        itemDetails?.forEach { productItem ->
                            if (t_item.contentId == productItem.contentId) {
                                t_item.updateTime = productItem.updateTime
                            }
                        }

                        t_item.subCategory = TemplateSubCategoryDataController.getSubCategory(t_item.contentId) ?: ""
                        // SHA-256 of the source file; when this is null, the item's own hash is
                        // kept as fileHash below.
                        var key = FileUtils.fileSha256(temp_file_path)
                        t_item.fileURL = template_file_path

                        val bResult = app.control.FileUtils.copyFile(temp_file_path, template_file_path2, "preparePremiumTemplateFile", true)
                        if (!bResult) {
                            temp_category.add(t_item)
                        }
                        app.control.FileUtils.copyFile(temp_thumbnail_path, template_thumbnail_path, "preparePremiumTemplateFile", true)
                        t_item.fileHash = key ?: t_item.hash
                        addCategory.isStandard = true

                        if (bIsSavedCategory) {
                            // Replaces any existing item with the same fileName, so importing the
                            // same template again does not duplicate it.
                            addCategory.items.removeIf { existing -> existing.fileName == t_item.fileName }
                            addCategory.items.add(t_item)
                        }
                    }

                    // Exactly one category per list file is added: either the parsed one marked
                    // standard, or the saved section with its merged items.
                    if (!bIsSavedCategory) {
                        category.isStandard = true
                        categoryList.add(category)
                    } else {
                        categoryList.add(addCategory)
                    }

                    // Scans all parsed items, skipped ones included, and the last yellow,
                    // standard-size, portrait item becomes the recently added premium template.
                    for (item in category.items) {
                        if (item.color == TemplateItem.Color.YELLOW.value && item.size == NotePageConfigureItem.Size.STANDARD.value && item.orientation == NotePageConfigureItem.Orientation.PORTRAIT.value) {
                            TemplateDataController.setRecentAddedPremiumTemplateFileName(item.fileName)
                        }
                    }
                } catch (je: Exception) {
                    // an unreadable list file or item stops this folder's import
                } finally {
                    reader.close()
                }
            }
            // Recursion runs even if this folder's list failed to parse.
            arrFiles?.forEach { collectTemplateFiles(it, flxFileList, categoryList, productId) }
        } else if (file.isFile && file.absolutePath.endsWith("flx", true)) {
            flxFileList.add(file.absolutePath)
        }
    }

    /**
     * Compares canonical paths, so ../ segments and symlinks are resolved first. The added
     * separator makes the folder itself and siblings sharing its prefix fail, so folder /a/b
     * rejects /a/bc/x and /a/b/../c.
     */
    private fun isInsideFolder(folder: String, path: String): Boolean {
        val base = File(folder).canonicalFile
        val target = File(path).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }
}
