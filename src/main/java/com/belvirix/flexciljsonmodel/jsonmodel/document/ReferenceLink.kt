package com.belvirix.flexciljsonmodel.jsonmodel.document

import app.drawing.model.AnnotationType
import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.FileStorage
import reference.DestinationReference
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class ReferenceLink : Drawable2 {

    @Expose
    @SerializedName("source")
    @get:JvmName("sourceItem")
    var source: DocumentItem
        private set

    @Expose
    @SerializedName("destination")
    @get:JvmName("destinationReference")
    var destination: DestinationReference
        private set

    // Callers use both the property and the accessor form.
    fun getSource(): DocumentItem = source

    fun getDestination(): DestinationReference = destination

    constructor(source: DocumentItem, destination: DestinationReference) {
        this.source = source
        this.destination = destination
    }

    /** The reference's key, which also names its file; documents list references by it. */
    val id: String get() = key

    /** The destination end, under the name the page copy uses. */
    val target: DestinationReference
        @JvmName("targetOf") get() = destination

    fun getTarget(): DestinationReference = destination

    fun duplicate(): ReferenceLink = copy()

    /** Drops the reference's file once it was taken out of its documents. */
    fun detach() = deleteFile()

    /** Writes the reference again after its source or destination was updated. */
    fun refresh() = saveReference()

    fun copy(): ReferenceLink {
        return ReferenceLink(
            this.source.copy(),
            this.destination.copy(),
        )
    }

    fun deleteFile() {
        val referencePath = this.referencePath
        if (referencePath == null) {
            return
        }

        val targetFileInfo = File(referencePath)

        try {
            if (targetFileInfo.exists()) {
                targetFileInfo.delete()
            }
        } catch (e: Exception) {

        }
    }

    val referencePath: String?
        get() {

            // This does not depend on a null check, because it always returns a path built from
            // key under the Reference folder of userFilesPath.
            val refPath = String.format("%s/%s", StoragePaths.userFilesPath, "Reference")
            return String.format("%s/%s", refPath, "${this.key}.references")
        }

    /** The annotation type this reference stands as in the side panel's list (its [fileType]). */
    val referenceType: AnnotationType get() = fileType

    val fileType: AnnotationType
        get() {
            when (this.source.type) {
                DocumentItem.ItemType.image -> return AnnotationType.imageFile
                else -> return AnnotationType.textbox
            }
        }

    fun saveReference() {

        val refPath = String.format("%s/%s", StoragePaths.userFilesPath, "Reference")
        val refDirectoryInfo = File(refPath)

        // Create ReferenceFolder

        if (!refDirectoryInfo.exists() || !refDirectoryInfo.isDirectory) {
            // The folder is created before the writer is opened, because otherwise the file could
            // not be created.
            refDirectoryInfo.mkdirs()
        }


        val gson: Gson = run {
            val builder: GsonBuilder = GsonBuilder()
            builder.registerTypeAdapter(ReferenceLink::class.java, JReferenceTypeAdapter())
            builder.create()
        }

        val referencePath = this.referencePath

        if (referencePath == null) {
            return
        }



        // The writer is opened outside the try, so a failure to open throws to the caller, while
        // the writer is closed on every path once it is open.
        val buf = FileStorage.helper.createWriter(referencePath)

        try {
            gson.toJson(this, buf)
            buf.flush()
        } catch (e: Exception) {

        } finally {
            buf.close()
        }
    }


    companion object ReferenceStore {
        fun referencePathFor(key: String): String {
            var refPath = String.format("%s/%s", StoragePaths.userFilesPath, "Reference")
            return String.format("%s/%s", refPath, "${key}.references")
        }

        fun loadCompressedReference(s: String):ReferenceLink? {
            var referenceItem: ReferenceLink? = null
            val referenceTargetPath = s
            val targetFileInfo = File(referenceTargetPath)
            // A missing file or one shorter than the 8-byte header returns null; only
            // DataFormatException and the encoding error are caught, so other exceptions reach the
            // caller.
            val length = targetFileInfo.length().toInt()
            if (length < 8) {
                return null
            }
            val fileByte = ByteArray(length)
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(targetFileInfo)
                fis.read(fileByte)
            } catch (e: Exception) {
            } finally {
                fis?.close()
            }

            var jsonString: String? = null;
            val decompresser = Inflater(true)
            try {
                // raw deflate data starts after an 8-byte header
                decompresser.setInput(fileByte, 8, length - 8)
                // The output is capped at 16 times the input, and a single inflate call drops
                // anything beyond that; for example, 1,000 bytes allow at most 16,000 bytes of
                // JSON.
                val result = ByteArray(length * 16)
                val resultLength: Int = decompresser.inflate(result)
                jsonString = String(result, 0, resultLength, Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {

            } catch (e: DataFormatException) {


            } finally {
                decompresser.end()
            }
            // Check jsonString
            jsonString?.let {
                val gson: Gson = run {
                    val builder: GsonBuilder = GsonBuilder()
                    builder.registerTypeAdapter(ReferenceLink::class.java, JReferenceTypeAdapter())
                    builder.create()
                }

                val buf = StringReader(it)

                try {
                    referenceItem = gson.fromJson(buf, ReferenceLink::class.java)
                } catch (e: Exception) {

                }
            }
            return referenceItem
        }

        fun loadReference(referenceItemPath: String): ReferenceLink? {
            val fileInfo = File(referenceItemPath)
            // A missing path or a directory returns null before any reader is opened.
            if (!(fileInfo.isFile && fileInfo.exists())) {
                return null
            }

            val gson: Gson = run {
                val builder: GsonBuilder = GsonBuilder()
                builder.registerTypeAdapter(ReferenceLink::class.java, JReferenceTypeAdapter())
                builder.create()
            }

            var buf = FileReader(referenceItemPath)
            try {
                return gson.fromJson(buf, ReferenceLink::class.java)
            } catch (e: Exception) {

            } finally {
                buf.close()
            }
            return null
        }
    }
}
