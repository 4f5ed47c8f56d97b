package com.belvirix.flexciljsonmodel.jsonmodel.document

import android.util.ArrayMap
import android.util.Log
import drawing.Drawable2
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage.PageStore
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink.ReferenceStore
import geometry.CryptoHelper
import geometry.FileStorage
import geometry.TimeFormats
import geometry.Version
import java.io.File
import java.io.StringWriter

class DocumentInfo : Drawable2 {
    @Expose
    @SerializedName("name")
    @get:JvmName("nameValue")
    @set:JvmName("nameValue")
    var name = ""

    /**
     * Seconds, as a Double, taken from TimeFormats.currentTimeSeconds.
     */
    @Expose
    @SerializedName("createDate")
    var createDate = 0.0

    @Expose
    @SerializedName("modifiedDate")
    var modifiedDate = 0.0

    /**
     * Holds DocumentKind.value rather than the enum, so every comparison in this class goes
     * through .value.
     */
    @Expose
    @SerializedName("type")
    var type: Int

    @Expose
    @SerializedName("attachments")
    @get:JvmName("attachmentsValue")
    @set:JvmName("attachmentsValue")
    var attachments: MutableMap<String, String> = ArrayMap()

    @Expose
    @SerializedName("copyright")
    var copyright: String? = null

    /**
     * No initializer: each constructor assigns it, and Gson sets it when loading.
     */
    @Expose
    @SerializedName("useCover")
    @get:JvmName("useCoverValue")
    @set:JvmName("useCoverValue")
    var useCover: Boolean

    /**
     * Stays null until addReference first runs; removeReference and renameDocument tolerate null.
     */
    @Expose
    @SerializedName("references")
    @get:JvmName("referencesValue")
    @set:JvmName("referencesValue")
    var references: MutableList<String>? = null

    @Expose
    @SerializedName("currentPage")
    @get:JvmName("currentPageValue")
    @set:JvmName("currentPageValue")
    var currentPage: String? = null

    object DocumentInfoLoader {
        /**
         * Returns null when the path is not a regular file, or when both the main file and its
         * backup fail to parse.
         */
        fun load(infoFileUrl: String): DocumentInfo? {
            val gson = Gson()
            val f = java.io.File(infoFileUrl)
            if (!f.isFile || !f.exists()) return null
            var rootInfo: DocumentInfo? = null
            // Opened before the try so the outer finally can close it on both the success path and
            // the backup path.
            val fileReader = java.io.FileReader(infoFileUrl)
            try {
                // An empty file makes fromJson return null; turning that into an exception sends
                // it down the backup path as well.
                rootInfo = gson.fromJson(fileReader, DocumentInfo::class.java)
                    ?: throw java.io.IOException("info file is empty")
            } catch (_: Exception) {
                // The main file could not be read: restore from the backup copy
                try {
                    // For example ".../Documents/abc/info" becomes ".../Documents/abc/info_back".
                    val backFileUrl = String.format("%s_back", infoFileUrl)
                    val fileReader_back = java.io.FileReader(backFileUrl)
                    rootInfo = try {
                        gson.fromJson(fileReader_back, DocumentInfo::class.java)
                    } finally {
                        fileReader_back.close()
                    }
                    try {
                        // Runs with the restored copy's own key, folder and version, and only then
                        // rewrites the main info file from it. isModified = true keeps the
                        // backup's modifiedDate. Failures here are swallowed, so a readable backup
                        // is still returned.
                        PageStore.excludeAnnotationSubtypes(rootInfo.key, rootInfo.getDocumentDir(), rootInfo.version)
                        rootInfo.saveInfo(infoFileUrl, isModified = true)
                    } catch (_: Exception) {
                    }
                } catch (_: Exception) {
                    // Any failure opening or parsing the backup ends with a null result.
                    rootInfo = null
                }
            } finally {
                fileReader.close()
            }

            // Skipped when no version was stored.
            rootInfo?.version?.let {
                val docVersion = Version.Parser.parse(it)

                // Documents up to version 0.0.3 get useCover recomputed from their type
                if ((docVersion.major <= 0) && (docVersion.minor <= 0) && (docVersion.patch <= 3)) {
                    // Note or planner kinds give true; every other kind gives false.
                    val useCover = (rootInfo.type == DocumentKind.type_note.value) or (rootInfo.type == DocumentKind.type_planner.value)
                    rootInfo.setUseCover(useCover, isModified = false)
                    // setUseCover with isModified = false does not save, so the save is done here.
                    // saveInfo stamps version "0.0.5", so the next load skips this branch.
                    rootInfo.saveInfo(infoFileUrl, isModified = false)
                }
            }

            return rootInfo
        }
    }

    /**
     * Copies the key and name into new String instances. A null name becomes "". useCover is true
     * only for type_note.
     */
    constructor(
        withSetKey: String,
        name: String?,
        type: DocumentKind
    ) {
        key = String(withSetKey.toCharArray())
        this.name = if (name != null) String(name.toCharArray()) else ""
        createDate = TimeFormats.currentTimeSeconds
        modifiedDate = TimeFormats.currentTimeSeconds
        this.type = type.value
        useCover = type == DocumentKind.type_note
    }

    /**
     * Uses uniqueKey as the name and does not assign key here. The cover flag comes straight from
     * the caller.
     */
    constructor(
        uniqueKey: String?,
        type: DocumentKind,
        isCover: Boolean
    ) {
        name = if (uniqueKey != null) String(uniqueKey.toCharArray()) else ""
        createDate = TimeFormats.currentTimeSeconds
        modifiedDate = TimeFormats.currentTimeSeconds
        this.type = type.value
        useCover = isCover
    }

    /**
     * The isCover passed to the delegate is replaced at once by the note-kind check. When both key
     * and password are given, the stored value is encrypted. When only attachKey is given, it is
     * stored as is. When attachKey is null, nothing is stored. The entry is keyed by the
     * document's own key.
     */
    constructor(
        documentName: String?,
        type: DocumentKind,
        attachKey: String?,
        attachPassword: String?
    ) : this(documentName, type, isCover = true) {
        useCover = (type == DocumentKind.type_note)
        copyright = attachPassword
        var encryptedPassword = attachKey
        if ((attachKey != null) && (attachPassword != null)) {
            encryptedPassword = CryptoHelper.encryptStored(attachKey, attachPassword)
        }
        if (encryptedPassword != null) {
            val docKey = key
            attachments[String(docKey.toCharArray())] = encryptedPassword
        }
    }


    /**
     * Always stamps version "0.0.5". isModified = true keeps the current modifiedDate, and false
     * replaces it with the current time. Exceptions are swallowed, so callers cannot detect a
     * failed write.
     */
    fun saveInfo(infoFileUrl: String, isModified: Boolean) {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
        val gson = gsonBuilder.create()

        try {
            version = String("0.0.5".toCharArray())

            if (!isModified) modifiedDate = TimeFormats.currentTimeSeconds
            val sWriter = StringWriter()
            gson.toJson(this, sWriter)
            sWriter.flush()
            sWriter.close()

            val text = sWriter.toString()
            // Empty JSON text leaves both files untouched.
            if (text.isNotEmpty()) {
                // Write the backup first; the main file is only overwritten once the backup is non-empty
                val infoFileUrl_back = String.format("%s_back", infoFileUrl)
                var writer = FileStorage.helper.createWriter(infoFileUrl_back)
                try {
                    writer.write(text)
                    writer.flush()
                } finally {
                    writer.close()
                }

                val f = File(infoFileUrl_back)
                // The main file is overwritten only after the backup exists with nonzero length. A
                // failed backup write therefore leaves the main file as it was for load to read.
                if (f.exists() && f.length() > 0) {
                    writer = FileStorage.helper.createWriter(infoFileUrl)
                    try {
                        writer.write(text)
                        writer.flush()
                    } finally {
                        writer.close()
                    }
                }
            }
        }
        catch (e: java.lang.Exception) {
            return
        }
    }

    /**
     * Removes the first matching key; does nothing when the list is null. When isModified is true,
     * saves with a fresh modifiedDate.
     */
    fun removeReference(key: String, isModified: Boolean) {
        Log.d("TraceRef", "remove ref")
        references?.remove(key)
        if (isModified) {
            saveInfo(getInfoFilePath(), isModified = false)
        }
    }

    fun setUseCover(useCover: Boolean, isModified: Boolean) {
        this.useCover = useCover
        if (isModified) {
            saveInfo(getInfoFilePath(), isModified = false)
        }
    }

    fun applyCopyright(copyright: String) {
        if (this.copyright == null) {
            this.copyright = String(copyright.toCharArray())
            for (entry in attachments.entries) {
                val plainPassword = entry.value
                if (plainPassword.isNotEmpty()) {
                    entry.setValue(CryptoHelper.encryptStored(plainPassword, copyright))
                }
            }
        }
    }

    /**
     * Saves with isModified = true so the given timestamp is not replaced by the current time.
     */
    fun touchModifiedDate(timestampSeconds: Double) {
        modifiedDate = timestampSeconds
        val infoPath = getInfoFilePath()
        saveInfo(infoPath, isModified = true)
    }

    /**
     * Every listed reference that ReferenceStore can load gets its source and/or destination name
     * updated when that side's document key contains this key (case-sensitive). It is saved once
     * if either side changed. References that fail to load are skipped.
     */
    fun renameDocument(name: String, isModified: Boolean) {
        this.name = name
        val relRefs = references
        if (relRefs != null) {
            for (relRef in relRefs) {
                val refPath = ReferenceStore.referencePathFor(relRef)
                val ref = ReferenceStore.loadReference(refPath) ?: continue

                var needSave = false
                if (ref.getSource().getDocumentKey().contains(key, false)) {
                    ref.getSource().setDocumentName(String(name.toCharArray()))
                    needSave = true
                }
                if (ref.getDestination().getDocumentKey().contains(key, false)) {
                    ref.getDestination().setDocumentName(String(name.toCharArray()))
                    needSave = true
                }
                if (needSave) {
                    ref.saveReference()
                }
            }
        }

        if (isModified) {
            saveInfo(getInfoFilePath(), isModified = false)
        }
    }

    fun putAttachment(key: String, plainPassword: String, isModified: Boolean) {
        val c = copyright
        var encPass = if (c != null) {
            CryptoHelper.encryptStored(plainPassword, c)
        } else {
            plainPassword
        }

        var hasModified = true
        if (type == DocumentKind.type_pdf.value && attachments.containsKey(key) && attachments[key] == encPass) {
            hasModified = false
        }

        attachments.put(key, encPass)

        if (isModified) {
            saveInfo(getInfoFilePath(), isModified = false)
            if (hasModified) {}
        }
    }

    /**
     * The two-argument remove deletes the entry only when the stored value equals the password
     * encrypted the same way; otherwise the map is unchanged. saveInfo runs in both cases.
     */
    fun removeAttachment(key: String, plainPassword: String) {
        val c = copyright
        var encPass: String = plainPassword
        if (c != null) {
            encPass = CryptoHelper.encryptStored(plainPassword, c)
        }
        attachments.remove(key, encPass)
        val infoPath = getInfoFilePath()
        saveInfo(infoPath, isModified = false)
    }

    /**
     * Creates the list lazily, ignores duplicates and stores a copy of the key.
     */
    fun addReference(key: String) {
        if (references == null) {
            references = ArrayList()
        }
        if ((references != null) && !references!!.contains(key)) {
            references?.add(String(key.toCharArray()))
        }
    }

    // The rest of the app reads these both as properties and through accessor calls.
    fun getName(): String = name

    /**
     * The aliases from here to getDocumentKey read the same fields or path builders as the
     * functions above and hold no state of their own.
     */
    val documentName: String
        get() = name

    fun getReferences(): MutableList<String>? = references

    /** The content (copyright) id the document's policy is registered under. */
    fun getContentId(): String? = copyright
    val contentId: String?
        @JvmName("contentIdOf") get() = copyright

    // The names the page copy uses for the reference list and for saving the info file.
    val referenceKeys: MutableList<String>? get() = references

    fun addReferenceKey(key: String) = addReference(key)

    val filePath: String get() = getInfoFilePath()

    fun save(infoFileUrl: String, isModified: Boolean) = saveInfo(infoFileUrl, isModified)

    fun getAttachments(): MutableMap<String, String> = attachments

    fun getCurrentPage(): String? = currentPage

    fun setCurrentPage(pageKey: String?) {
        currentPage = pageKey
    }

    fun isUseCover(): Boolean = useCover

    fun getIsUseCover(): Boolean = useCover

    /**
     * Renamed on the JVM because its default getter name would collide with the isUseCover()
     * function.
     */
    val isUseCover: Boolean
        @JvmName("isUseCoverValue") get() = useCover

    val documentDir: String
        @JvmName("documentDirValue") get() = getDocumentDir()

    val infoFilePath: String
        @JvmName("infoFilePathValue") get() = getInfoFilePath()

    val templateInfoPath: String
        @JvmName("templateInfoPathValue") get() = getTemplateInfoPath()

    val objectsDir: String
        @JvmName("objectsDirValue") get() = getObjectsDir()

    val attachmentPdfDir: String
        @JvmName("attachmentPdfDirValue") get() = getAttachmentPdfDir()

    val pdfDocDir: String
        @JvmName("pdfDocDirValue") get() = getPdfDocDir()

    // Callers name the document's key both ways.
    fun getDocumentKey(): String = key

    val documentKey: String
        @JvmName("documentKeyValue") get() = key

    /**
     * With userFilesPath "/u" and key "abc", this gives "/u/Documents/abc", and getInfoFilePath
     * then gives "/u/Documents/abc/info".
     */
    fun getDocumentDir(): String {
        val userFilesPath = StoragePaths.userFilesPath
        val relDocumentsPath = String.format("%s/%s", userFilesPath, "Documents")
        return String.format("%s/%s", relDocumentsPath, key)
    }

    fun getInfoFilePath(): String {
        return String.format("%s/%s", getDocumentDir(), "info")
    }

    fun getTemplateInfoPath(): String {
        return String.format("%s/%s", getDocumentDir(), "template.info")
    }

    fun getObjectsDir(): String {
        return String.format("%s/%s", getDocumentDir(), "objects")
    }

    fun getOutlinesDir(): String {
        return String.format("%s/%s", getDocumentDir(), "outlines")
    }

    fun getBookmarkDir(): String {
        return String.format("%s/%s", getDocumentDir(), "bookmark")
    }

    fun getAttachmentPdfDir(): String {
        return String.format("%s/%s", getDocumentDir(), "attachment/PDF")
    }

    fun getAttachmentImageDir(): String {
        return String.format("%s/%s", getDocumentDir(), "attachment/image")
    }

    /**
     * Nests the key again under the PDF folder, for example "/u/Documents/abc/attachment/PDF/abc".
     */
    fun getPdfDocDir(): String {
        return String.format("%s/%s", getAttachmentPdfDir(), key)
    }

    fun getDecryptedAttachments(): Map<String, String?> {
        val c = copyright
        if (c == null) {
            return this.attachments
        }
        val newAttachments: MutableMap<String, String?> = ArrayMap()
        for (entry in attachments.entries) {
            val encStr = entry.value
            val decPass = CryptoHelper.decryptStored(encStr, c)
            newAttachments[entry.key] = decPass
        }
        return newAttachments
    }

    /**
     * Returns true when pages.index is missing or not a regular file, or when pages.index_back
     * exists but is empty. A missing backup alone does not force a rebuild.
     */
    fun needsPagesIndexRebuild(): Boolean {
        val documentDir = getDocumentDir()
        val indexPath = String.format("%s/%s", documentDir, "pages.index")

        val indexFile = File(indexPath)
        if (!indexFile.isFile || !indexFile.exists()) return true

        val backupPath = String.format("%s_back", indexPath)
        val backupFile = File(backupPath)
        if (backupFile.exists() && backupFile.length() == 0L) return true

        return false
    }


    /** The format version the document was last saved with. */
    fun getFileVersion(): String? = version

    /** Folder of the document's PDF attachments, which page references name relative to. */
    fun getBasePath(): String = getAttachmentPdfDir()
    /** Passwords of the attachments, by file name. */
    fun getPasswords(): Map<String, String?> = getDecryptedAttachments()

    /** The document's title: its name. */
    fun getTitle(): String = name

    /** The copyright the document's content comes under; null for own documents. */
    fun getCopyrightSource(): String? = copyright

    /** The document's folder ([getDocumentDir]). */
    fun getDocDir(): String = getDocumentDir()
}
