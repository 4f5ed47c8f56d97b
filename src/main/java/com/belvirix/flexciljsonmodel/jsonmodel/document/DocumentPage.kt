/*
 * Models one document page: its frame, rotation, optional attachment page and list of annotation
 * subtype numbers. The PageStore companion loads and saves the whole page list as JSON in a
 * "pages.index" file with a "_back" copy beside it. loadPages reads the index, falls back to the
 * backup when parsing fails, and gives pages without subtypes the single subtype 2. savePages
 * writes the backup before the index, and replaceAllPages and replacePagesForAttachment each run
 * load, change and save in that order. excludeAnnotationSubtypes rewrites each page's stored
 * subtypes in older documents as their complement within 0 to 27.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.document

import app.drawing2.FileLocation
import app.drawing2.PageRect
import collection.AnnotationSubtypeList
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.FileStorage
import geometry.Version
import java.io.File
import java.io.FileReader
import java.io.StringWriter

class DocumentPage : Drawable2 {
    @Expose
    @SerializedName("attachmentPage")
    var attachmentPage: FileLocation? = null
        private set

    /** The attachment page this page is drawn from, under the name the page copy uses. */
    val reference: FileLocation? get() = attachmentPage

    @Expose
    @SerializedName("frame")
    var frame: PageRect = PageRect()
        private set

    @Expose
    @SerializedName("annotationSubtypes")
    var annotationSubtypes: MutableList<Int>? = null
        private set

    @Expose
    @SerializedName("rotate")
    private var rotate: Float = 0.0f

    /**
     * Pages built through any constructor start with a non-null, empty subtype list; only pages
     * read by Gson may carry a null list, which loadPages and excludeAnnotationSubtypes check for.
     */
    constructor(frame: PageRect) {
        annotationSubtypes = ArrayList<Int>()
        this.frame = PageRect(frame)
        annotationSubtypes = ArrayList<Int>()
    }

    /**
     * Delegates to the frame constructor for the empty list, then appends the set's elements in
     * the set's iteration order; a null set leaves the list empty.
     */
    constructor(attachmentPage: FileLocation, frame: PageRect, annotationSubtypes: Set<Int>?) : this(
        frame
    ) {
        this.attachmentPage = attachmentPage
        if (annotationSubtypes != null) {
            val list = this.annotationSubtypes
            if (list != null) {
                list.addAll(annotationSubtypes)
            }
        }
    }

    /**
     * Does the same work as the constructor above without delegating, and stores the rotation
     * exactly as given, without normalizing it.
     */
    constructor(
        attachmentPage: FileLocation,
        frame: PageRect,
        annotationSubtypes: Set<Int>?,
        rotate: Float
    ) {
        this.annotationSubtypes = ArrayList<Int>()
        this.frame = PageRect(frame)
        this.attachmentPage = attachmentPage
        if (annotationSubtypes != null) {
            this.annotationSubtypes!!.addAll(annotationSubtypes)
        }
        this.rotate = rotate
    }


    /** Where the page's PDF content lives: attachment file and page index. */
    fun getPdfRef(): FileLocation? = attachmentPage

    /**
     * The frame and attachment page are copied, the subtypes pass through a set so duplicates
     * collapse, and the rotation is taken normalized, e.g. a stored 450 is copied as 90.
     */
    fun copy(): DocumentPage {
        val r = PageRect(this.frame)
        val f = this.attachmentPage
        if (f != null) {
            val cf = f.copy()
            return DocumentPage(cf, r, this.annotationSubtypes?.toSet(), this.rotation)
        }
        // Without an attachment page, the copy starts from the frame-only constructor and then
        // takes over the subtypes and the rotation.
        val page = DocumentPage(r)
        this.annotationSubtypes?.let { page.annotationSubtypes?.addAll(it) }
        page.rotate = this.rotation
        return page
    }

    /** A page is known by its key. */
    val pageKey: String
        get() = key

    /**
     * Float rem keeps the sign of the stored value, so 450 reads as 90, but -90 stays -90.
     */
    val rotation: Float
        get() = rotate.rem(360.0f)

    /**
     * Uses exact float equality after normalizing: 0, 180 and -180 give true, while 90 or 270 give
     * false because 270 rem 180 is 90.
     */
    val isAxisAligned: Boolean
        get() {
            return rotation.rem(180.0f) == 0.0f
        }

    /**
     * Passes the key and index 0 to the attachment page's update; a page without an attachment
     * page is left unchanged.
     */
    fun applyTemplateKey(templateKey: String) {
        val f = this.attachmentPage
        if (f != null) {
            f.update(templateKey, 0)
        }

    }

    /**
     * Normalizes before adding but not after, so a stored 350 plus 20 is saved as 370 and still
     * reads back as 10 through rotation.
     */
    fun addRotation(degrees: Float) {
        rotate = this.rotation + degrees
    }

    /**
     * Stores a new rectangle built from the four values rather than the passed instance;
     * attachmentPage may be null.
     */
    fun setPageAndFrame(attachmentPage: FileLocation?, templatePageRect: PageRect) {
        this.attachmentPage = attachmentPage
        this.frame =
            PageRect(templatePageRect.x, templatePageRect.y, templatePageRect.width, templatePageRect.height)
    }

    companion object PageStore {
        /**
         * Returns a new list holding the 28 subtypes 0 to 27 on each call, which
         * excludeAnnotationSubtypes relies on because it removes entries from the list it gets for
         * each page.
         */
        fun allAnnotationSubtypes(): AnnotationSubtypeList<Int> {
            val list = AnnotationSubtypeList<Int>()

            list.add(0)
            list.add(1)
            list.add(2)
            list.add(3)
            list.add(4)
            list.add(5)
            list.add(6)
            list.add(7)
            list.add(8)
            list.add(9)
            list.add(10)
            list.add(11)
            list.add(12)
            list.add(13)
            list.add(14)
            list.add(15)
            list.add(16)
            list.add(17)
            list.add(18)
            list.add(19)
            list.add(20)
            list.add(21)
            list.add(22)
            list.add(23)
            list.add(24)
            list.add(25)
            list.add(26)
            list.add(27)

            return list
        }

        /** Copies of [pages], each with a fresh key (the document's editable page list). */
        fun copyPages(documentKey: String, documentDirectory: String, pages: List<DocumentPage>, time: Long): List<DocumentPage> =
            pages.map { it.copy() }

        /**
         * Returns null when the index is not a regular file, or when both the index and its backup
         * fail to load.
         */
        fun loadPages(documentDirectoryURL: String): ArrayList<DocumentPage>? {
            val gson =
                GsonBuilder().setLenient().create()

            val fileName = String.format("%s/%s", documentDirectoryURL, "pages.index")
            val saveFile = File(fileName)
            if (!(saveFile.isFile && saveFile.exists())) {
                return null
            }

            val buf = FileReader(fileName)
            try {
                // Lenient Gson reads the file as a JSON array of pages; any exception from parsing
                // or from the repair loop below moves on to the backup file.
                val documentPages = gson.fromJson(buf, Array<DocumentPage>::class.java)
                val pageList = documentPages.toCollection(ArrayList<DocumentPage>())

                // Pages whose subtype list is null or empty get a new ArrayList holding only 2, so
                // no two pages share one list object.
                val annotaionSubtypes = AnnotationSubtypeList<Int>()
                annotaionSubtypes.add(2)
                for (page in pageList) {
                    val size = page.annotationSubtypes?.size ?: 0
                    if (size == 0) {
                        page.annotationSubtypes = ArrayList<Int>()
                        page.annotationSubtypes?.addAll(annotaionSubtypes)
                    }
                }
                return pageList
            } catch (e: Exception) {
                // the main index could not be read, fall back to the backup copy
                var backupBuf: FileReader? = null
                try {
                    // The backup name is the index path with _back appended, e.g.
                    // dir/pages.index_back, the same name savePages writes.
                    val backupFileName = String.format("%s_back", fileName)
                    backupBuf = FileReader(backupFileName)
                    val documentPages = gson.fromJson(backupBuf, Array<DocumentPage>::class.java)
                    val pageList = documentPages.toCollection(ArrayList<DocumentPage>())

                    val annotaionSubtypes = AnnotationSubtypeList<Int>()
                    annotaionSubtypes.add(2)
                    for (page in pageList) {
                        val size = page.annotationSubtypes?.size ?: 0
                        if (size == 0) {
                            page.annotationSubtypes = ArrayList<Int>()
                            page.annotationSubtypes?.addAll(annotaionSubtypes)
                        }
                    }
                    return pageList
                } catch (e: Exception) {
                } finally {
                    backupBuf?.close()
                }
            } finally {
                // Both readers are closed in their finally blocks; a parse failure in the backup
                // returns null.
                buf.close()
            }

            return null
        }

        fun excludeAnnotationSubtypes(
            docKey: String,
            documentDirectoryURL: String,
            latestVersion: String?
        ) {

            // Returns without reading anything when the helper reports the backup as broken, when
            // no version is given, or when the version is above 0.0.4.
            val isInvalidPath = FileStorage.helper.isBackupBroken(documentDirectoryURL)
            if (isInvalidPath) {
                return
            }
            if (latestVersion == null) {
                return
            }
            val version = Version.Parser.parse(latestVersion)
            // Goes on only if major and minor are at most 0 and patch is at most 4, e.g. 0.0.3 is
            // converted while 0.0.5 and 0.1.0 return here.
            if (!(version.major <= 0 && version.minor <= 0 && version.patch <= 4)) {
                return
            }

            var buf: FileReader? = null
            try {
                // Reads the backup file, not the index; savePages then writes the converted list
                // to both files.
                val backupFileName =
                    String.format("%s_back", FileStorage.helper.joinPath(documentDirectoryURL, "pages.index"))
                buf = FileReader(backupFileName)
                val gson =
                    GsonBuilder().setLenient().create()

                val myCustomArray = gson.fromJson(buf, Array<DocumentPage>::class.java)
                val pageList = myCustomArray.toCollection(ArrayList<DocumentPage>())

                // stored subtypes are turned into the complement of the full subtype list
                for (page in pageList) {
                    val allList = allAnnotationSubtypes()
                    // A page with a null list is skipped and keeps its null list; the other pages
                    // are still converted.
                    val pageList2 = page.annotationSubtypes ?: continue
                    // removeIf drops every entry equal to a stored number, e.g. a page storing [2,
                    // 5] ends with the other 26 values from 0 to 27.
                    for (element in pageList2) {
                        allList.removeIf { it == element }
                    }
                    page.annotationSubtypes = ArrayList<Int>()
                    page.annotationSubtypes?.addAll(allList)

                }
                // Any exception while reading or parsing is swallowed, and nothing is saved.
                savePages(docKey, documentDirectoryURL, pageList)
            } catch (e: Exception) {
            } finally {
                buf?.close()
            }
        }

        fun replaceAllPages(
            jDocument: DocumentInfo,
            templatePageRect: PageRect,
            onCompleteRelaceAllPage: () -> Unit
        ) {
            // If the pages cannot be loaded, nothing changes and the callback is not called.
            val documentPages = loadPages(jDocument.getDocumentDir())
            if (documentPages != null) {
                // A single FileLocation pointing at the document's own key and page 0 is shared by
                // every page below.
                val attachmentPage =
                    FileLocation(jDocument.key, 0)

                for (page in documentPages) {
                    page.setPageAndFrame(attachmentPage, templatePageRect)
                }
                savePages(jDocument.key, jDocument.getDocumentDir(), documentPages)
                // Runs after savePages returns, and savePages swallows its own exceptions, so the
                // callback also runs when writing failed.
                onCompleteRelaceAllPage()

            }
        }

        fun replacePagesForAttachment(
            jDocument: DocumentInfo,
            attachmentKey: String,
            templatePageRect: PageRect
        ) {
            val documentPages = loadPages(jDocument.getDocumentDir())
            if (documentPages != null) {
                val attachmentPage =
                    FileLocation(jDocument.key, 0)

                for (page in documentPages) {
                    // A page without an attachment page yields null here, which never equals the
                    // key, so it is left as it is; unlike replaceAllPages there is no callback.
                    if (page.attachmentPage?.file.equals(attachmentKey)) {
                        page.setPageAndFrame(attachmentPage, templatePageRect)
                    }
                }
                savePages(jDocument.key, jDocument.getDocumentDir(), documentPages)
            }
        }

        fun savePages(
            docKey: String,
            documentDirectoryURL: String,
            pages: MutableList<DocumentPage>
        ) {
            // The whole list is serialized into a string first, so neither file is touched if
            // serialization throws.
            val gson = GsonBuilder().create()
            try {
                val buf = StringWriter()
                gson.toJson(pages, buf)
                buf.flush()
                buf.close()
                var jsonString = buf.toString()
                val length = jsonString.length
                // An empty result writes neither file.
                if (length > 0) {
                    val fileName = FileStorage.helper.joinPath(documentDirectoryURL,"pages.index")
                    val backupFileName = String.format("%s_back", fileName)
                    // the backup is written first; the index is only replaced once the backup is non-empty
                    val backupWriter = FileStorage.helper.createWriter(backupFileName)
                    try {
                        backupWriter.write(jsonString)
                        backupWriter.flush()
                    } finally {
                        backupWriter.close()
                    }
                    val backupFileInfo = File(backupFileName)
                    if (backupFileInfo.exists() && backupFileInfo.length() > 0) {
                        val writer = FileStorage.helper.createWriter(fileName)
                        try {
                            writer.write(jsonString)
                            writer.flush()
                        } finally {
                            writer.close()
                        }

                    }

                }

            } catch (e: Exception) {
            }
        }
    }
}
