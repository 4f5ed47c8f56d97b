package app.document.core

import android.content.Context
import android.util.ArrayMap
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.belvirix.flexciljsonmodel.jsonmodel.document.TemplateInfoTypeAdapterForSerialize
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.google.gson.GsonBuilder
import app.control.DrawingResources
import control.FileUtils
import app.fileitem.FileItem
import geometry.FileStorage
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession
import template.AttachmentInfo
import template.PageEntryList
import java.io.File

// Copies pages between documents (with their annotations, references and thumbnails),
// creates and removes file items, deletes documents and restores template attachments.
object DocumentManager {

    // ─── Page Copy ───
    fun copyPage(
        srcDocItem: PdfDocumentSession,
        srcPageKey: String,
        dstDocItem: PdfDocumentSession,
        dstPageKey: String,
        updateReferences: Boolean,
        pageKeyMappings: MutableMap<String, String>,
        needUpdateDocList: MutableList<String>,
    ) {
        val srcDoc = srcDocItem.document ?: return
        val srcDir = srcDoc.getDocumentDir() ?: return
        val dstDoc = dstDocItem.document ?: return
        val dstDir = dstDoc.getDocumentDir() ?: return

        // copyPageAnnotations fills this with each copied key and its new key; a reference is
        // retargeted only when its target key is in this map.
        val mappedKeys = ArrayMap<String, String>()
        copyPageAnnotations(srcDir, srcPageKey, dstDoc.getKey(), dstDir, dstPageKey, pageKeyMappings, mappedKeys, null)

        if (updateReferences) {
            // Copy the references that start or end on the source page, then remap their ids in the linked documents.
            val refIdMap = ArrayMap<String, String>()
            val docKeysToUpdate = mutableListOf<String>()
            var hasNewRefs = false

            srcDocItem.highlightRefs?.forEach { ref ->
                val srcKey = ref.getSource().getKey()
                // Highlight references are chosen by their source, so only those that start on the
                // copied page are duplicated.
                if (srcKey != null && srcKey == srcPageKey) {
                    val newRef = ref.copy().also {
                        it.getSource().setLocation(dstDoc.getKey(), dstPageKey)
                        val dstKey = it.getDestination().getTargetKey()
                        // If the target was not copied with this page, the copy keeps pointing at
                        // the original target.
                        if (dstKey != null && mappedKeys.containsKey(dstKey)) {
                            it.getDestination().setTargetKey(dstDoc.getKey(), dstPageKey, mappedKeys.getOrDefault(dstKey, dstKey))
                        }
                        it.saveReference()
                    }
                    // The old-to-new id map is later applied to each linked document's reference
                    // list.
                    refIdMap[ref.getId()] = newRef.getId()
                    newRef.getDestination().getDocumentKey()?.let { dk ->
                        if (!docKeysToUpdate.contains(dk)) docKeysToUpdate.add(dk)
                    }
                    dstDoc.addReference(newRef.getId())
                    hasNewRefs = true
                }
            }
            // Note references are chosen by their destination, so only those that point at
            // something copied from this page are duplicated. The source moves only if it also
            // lies on the copied page.
            srcDocItem.noteRefs?.forEach { ref ->
                val dstKey = ref.getDestination().getTargetKey()
                if (dstKey != null && mappedKeys.containsKey(dstKey)) {
                    val newRef = ref.copy().also {
                        it.getDestination().setTargetKey(dstDoc.getKey(), dstPageKey, mappedKeys.getOrDefault(dstKey, dstKey))
                        val newSrcKey = it.getSource().getKey()
                        if (newSrcKey != null && newSrcKey == srcPageKey) {
                            it.getSource().setLocation(dstDoc.getKey(), dstPageKey)
                        }
                        it.saveReference()
                    }
                    refIdMap[ref.getId()] = newRef.getId()
                    newRef.getSource().getDocumentKey()?.let { dk ->
                        if (!docKeysToUpdate.contains(dk)) docKeysToUpdate.add(dk)
                    }
                    dstDoc.addReference(newRef.getId())
                    hasNewRefs = true
                }
            }
            // The destination info is written once, after all copies are registered, and only if
            // at least one reference was copied.
            if (hasNewRefs) {
                dstDoc.saveInfo(dstDoc.getInfoFilePath(), false)
                for (docKey in docKeysToUpdate) {
                    val docFi = findDocument(docKey) ?: continue
                    val docInfo = DocumentInfo.DocumentInfoLoader.load(docFi.getInfoPath()) ?: continue
                    val refs = docInfo.getReferences() ?: continue
                    val removeIds = mutableListOf<String>()
                    val addIds = mutableListOf<String>()
                    var needsSave = false
                    // In each linked document, every original reference id found in the map is
                    // swapped for the copy's id. Documents with no such id are neither saved nor
                    // listed.
                    for (refId in refs) {
                        if (refIdMap.containsKey(refId)) {
                            addIds.add(refIdMap[refId] ?: refId)
                            removeIds.add(refId)
                            needsSave = true
                        }
                    }
                    if (needsSave) {
                        docInfo.getReferences()?.removeAll(removeIds)
                        docInfo.getReferences()?.addAll(addIds)
                        needUpdateDocList.add(docInfo.getKey())
                        docInfo.saveInfo(docInfo.getInfoFilePath(), false)
                    }
                }
            }
        }

        // Thumbnails are copied last, whether or not references were updated.
        CacheThumbCopier.copyPageThumbnails(srcDoc.getKey(), srcPageKey, dstDoc.getKey(), dstPageKey)
    }

    // ─── FileItem Operations ───
    fun removeFileItems(fileItemKeys: List<String>, deleteDirectly: Boolean) {
        val iter = fileItemKeys.iterator()
        while (iter.hasNext()) {
            val fileItemKey = iter.next()
            removeFileItem(fileItemKey, false)
            if (deleteDirectly) {
                deleteFileItem(fileItemKey)
            }
        }
        // Each item is removed with saving turned off, so both lists are written once here instead
        // of once per key.
        saveDocumentList(false)
        saveTrashList(false)
    }

    fun createFileItem(parentKey: String?, colorIndex: Int, name: String, key: String?, needBackup: Boolean): String {
        val parent = parentKey?.let { findFileItem(it, true) }
        val uniqueName = makeUniqueName(name, false, parent)
        // An out-of-range colour index falls back to blue.
        val colorName = al.a0_2.B(colorIndex, DrawingResources.folderColorOptions)?.c ?: DrawingResources.blue
        val newFI = FileItem(uniqueName, DocumentKind.type_directory, parent, colorName)
        // A given key replaces the generated one, so the returned key is the caller's key.
        if (key != null) newFI.setKey(key)
        if (parent == null) {
            CacheRegistry.documentList.add(newFI)
        } else {
            parent.addChild(newFI)
        }
        if (needBackup) saveDocumentList(false)
        return newFI.getKey()
    }

    fun deleteDocument(documentKey: String) {
        CacheRegistry.openDocument(documentKey)?.pendingKeys?.let { keys ->
            if (keys.isEmpty()) {
                CacheRegistry.findDocumentItem(documentKey)?.document?.getAttachmentPdfDir()?.let { dirPath ->
                    File(dirPath).list()?.forEach { name -> keys.add(name) }
                }
            }
            keys.forEach { FileHelper.removeAttachment(it, false) }
        }
        CacheRegistry.documentCache.remove(documentKey)
        CacheRegistry.noteListCache.remove(documentKey)
        // For example, userCachePath/Documents/<documentKey>.
        val docDirPath = String.format("%s/%s", String.format("%s/%s", StoragePaths.userCachePath, "Documents"), documentKey)
        val docDir = File(docDirPath)
        if (docDir.exists() && docDir.isDirectory) {
            // Only the folder's direct entries are deleted; the folder itself is kept.
            docDir.list()?.forEach { name ->
                File(String.format("%s/%s", docDirPath, name)).delete()
            }
        }
        BitmapCache.removeDocument(documentKey)
    }

    // ─── Template Restore ───
    fun restoreTemplates(context: Context, docKey: String) {
        val docItem = getDocumentInfo(docKey) ?: return
        val pages = docItem.pages
        val docInfo = docItem.document ?: return
        val attachDir = docInfo.getAttachmentPdfDir() ?: return
        if (pages == null) return
        val dir = File(attachDir)
        if (!dir.isDirectory || !dir.exists()) return

        val existingFiles = al.a0_2.Y(
            dir.listFiles()?.map { it.name } ?: emptyList()
        )
        val templateInfo = loadTemplateInfo(docInfo.getTemplateInfoPath())
        val orphanEntries = mutableListOf<AttachmentInfo>()
        val orphanKeys = mutableListOf<String>()
        val allEntries = mutableListOf<AttachmentInfo>()

        for (entry in templateInfo.getEntries()) {
            // These entries have no file on disk.
            if (entry.getKey() !in existingFiles) {
                orphanKeys.add(entry.getKey())
                orphanEntries.add(entry)
            }
            allEntries.add(entry)
        }

        // After this loop, existingFiles holds only files no page uses, and allEntries holds only
        // entries no page uses.
        for (page in pages) {
            val fl = page.getAttachmentPage() ?: continue
            val key = fl.getFile() ?: continue
            existingFiles.remove(key)
            orphanKeys.remove(key)
            allEntries.removeIf { it.getKey() == key }
        }
        // Keep only the entries whose file is missing but is still used by a page.
        for (k in orphanKeys) {
            orphanEntries.removeIf { it.getKey() == k }
        }
        if (existingFiles.isNotEmpty()) {
            for (staleFile in existingFiles) {
                // A file named after the document key is never treated as stale.
                if (staleFile == docKey) continue
                val stalePath = String.format("%s/%s", attachDir, staleFile)
                val staleF = File(stalePath)
                if (staleF.exists()) {
                    kl.i_2.d(staleF)
                    val copyrightText = docInfo.getAttachments()[staleFile] ?: ""
                    CacheRegistry.findDocumentItem(docKey)?.document?.removeAttachment(staleFile, copyrightText)
                }
            }
        }

        // Missing template files are restored, and the template info is rewritten, only when at
        // least one entry is unused by every page.
        if (allEntries.size > 0) {
            allEntries.forEach { templateInfo.getEntries().remove(it) }
            for (entry in orphanEntries) {
                val templateItem = TemplateDataController.getTemplateItemByKey(entry.getTemplateKey()) ?: continue
                val fileName = templateItem.fileName ?: continue
                val basePath = docInfo.getAttachmentPdfDir()
                val dstPath = entry.getKey()
                try {
                    val templateDir = TemplateDataProvider.getTemplateDir(fileName)
                    val cachePath = DrawingResources.copyAssetToCache(context, templateDir + fileName, fileName).path
                    // The asset is first copied to the cache, then copied into the attachment
                    // folder under the entry's key.
                    FileUtils.copyFile(cachePath, String.format("%s/%s", basePath!!, dstPath!!), "restoreTemplate", true)
                } catch (e: Exception) { }
            }
            val savePath = docInfo.getTemplateInfoPath()
            val gson = GsonBuilder()
                .registerTypeAdapter(PageEntryList::class.java, TemplateInfoTypeAdapterForSerialize())
                .create()
            try {
                val writer = FileStorage.BitmapDecoder.openWriter(
                    FileStorage.helper, savePath
                )
                // The type adapter gives the entry list its saved form. The save overwrites the
                // template info that was loaded above.
                gson.toJson(templateInfo.getEntries(), writer)
                writer.flush()
                writer.close()
            } catch (e: Exception) { }
        }
    }

}
