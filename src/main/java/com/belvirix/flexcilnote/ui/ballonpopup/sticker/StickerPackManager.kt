/*
 * Keeps sticker packs on disk under a StickerPacksV2 root and mirrors three JSON files in memory:
 * the ordered pack keys (packs.list), the collections that group pack keys under a storage key
 * (collections.list), and the recently used stickers (recent.list). Each pack directory holds a
 * "pack" JSON file, an optional localize.json and one encrypted PNG per sticker, named by its
 * uppercase UUID key. resolvePackPath finds that directory through the loaded collections, so
 * collections must be loaded before any pack is read or written. Decoded bitmaps collect in
 * bitmapCache, which onStickerCountChanged and loadStickerItems fill and addStickerAt reads. Most
 * I/O errors are swallowed and show up as null packs, empty lists or missing items.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.ArrayMap
import android.util.Log

import app.content.ContentInfo

import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JStickerPackListTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JStickerPackRecentListTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JStickerPackTypeAdapterForSerialize
import com.belvirix.flexciljsonmodel.jsonmodel.submodel.sticker.JStickerPackCollectionTypeAdapterForSerialize
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider.Callback2 as OnCompleteListener
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider.StickerLayoutData
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import config.KeyUtils
import app.drawing.model.StoragePaths

import app.drawing2.PageRect

import app.control.DrawingResources

import app.sticker.LocalizedStickerInfo

import annotation.RecentSticker
import annotation.RecentStickerList
import annotation.StickerPackList
import annotation.StickerPackage

import geometry.FileStorage
import geometry.StickerKeyStore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.Writer
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object StickerPackManager : StickerProvider() {
    /**
     * Position in packList set by onStickerRemoved and read by renameStickerPack, which resets it
     * to -1; -1 means no pack is selected.
     */
    var selectedIndex = -1
    /**
     * Set by setOnCompleteListener; onReset is the only caller that notifies it.
     */
    var listener: OnCompleteListener? = null

    /**
     * Decoded sticker bitmaps keyed by sticker file key and shared across all packs, so a key
     * already present is never decoded again; only clearBitmapCache empties it.
     */
    val bitmapCache = ArrayMap<String, Bitmap>()
    /**
     * Entries read from collections.list. An entry's key names a directory directly under the root
     * and its packs list the pack keys stored there; resolvePackPath searches this list.
     */
    var packCollection = arrayListOf<ContentInfo>()
    /**
     * Ordered pack keys from packs.list. Their positions are the indexes that the index-based
     * methods below receive, and new packs are inserted at position 0.
     */
    var packList = StickerPackList()
    /**
     * Set by createStickerPack and returned unchanged by getStickerPackKey.
     */
    var stickerName: String? = null
    /**
     * Pairs of (pack key, sticker key), newest first, persisted to recent.list.
     */
    var recentList = RecentStickerList()
    /**
     * Set by setStickerPackKey. When non-empty, importStickerFiles builds a new pack titled with
     * this value instead of appending to an existing pack.
     */
    var contentId: String? = null

    /**
     * Encodes losslessly as PNG; the quality argument has no effect for PNG, so the bytes depend
     * only on the pixels.
     */
    fun toPngBytes(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bytes = baos.toByteArray()
        baos.close()
        return bytes
    }

    /**
     * Default home for a pack that no collection lists: <root>/Commons/<pack key>.
     */
    fun getPackDirectory(stickerPackKey: String) = "${getStickerPacksRoot()}/Commons/${stickerPackKey}"
    /**
     * All sticker files sit under the user files path; with user path P the pack list is
     * P/StickerPacksV2/packs.list.
     */
    fun getStickerPacksRoot() = "${StoragePaths.userFilesPath}/StickerPacksV2"
    fun getRecentListPath() = "${getStickerPacksRoot()}/recent.list"
    fun getCollectionListPath() = "${getStickerPacksRoot()}/collections.list"
    fun getPackListPath() = "${getStickerPacksRoot()}/packs.list"
    /**
     * For example key "ABC" and pack key "K1" give <root>/ABC/K1; importDirectory passes the
     * content code as key.
     */
    fun getPackPathForKey(key: String, packKey: String) = "${getStickerPacksRoot()}/${key}/${packKey}"

    /**
     * The first collection whose packs contain the key decides the directory. If no collection
     * lists it, or that collection's key is null or empty, the Commons path is used, so before
     * loadCollections runs every pack resolves to Commons.
     */
    fun resolvePackPath(stickerPackKey: String): String {
        val key = packCollection.firstOrNull { it.packs?.contains(stickerPackKey) == true }?.key
        return if (!key.isNullOrEmpty()) getPackPathForKey(key, stickerPackKey) else getPackDirectory(stickerPackKey)
    }

    /**
     * True when the pack directory has no localize.json. It is also true when the directory is
     * missing, because listFiles then returns null and null != false holds. The result fills
     * isAddUser and drives isStickerAvailable.
     */
    fun isLocalizeMissing(stickerPackKey: String) =
        File(resolvePackPath(stickerPackKey)).listFiles()?.none { it.name == "localize.json" } != false

    /**
     * Replaces recentList with the content of recent.list. If parsing throws, the in-memory list
     * is kept as it was.
     */
    fun loadRecentList() {
        val gson = GsonBuilder()
            .registerTypeAdapter(RecentStickerList::class.java, JStickerPackRecentListTypeAdapterForSerialize())
            .create()

        val recent = getRecentListPath()
        val recentFile = File(recent)
        // A missing file is first written from the in-memory list so the read below always has
        // something to parse.
        if (!(recentFile.isFile && recentFile.exists())) {
            saveRecentList()
        }

        val type = RecentStickerList::class.java
        try {
            FileReader(recent).use { reader ->
                recentList = gson.fromJson(reader, type)
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Rebuilds packCollection from collections.list. Clearing first means a missing or unparsable
     * file leaves the collection empty, and every pack then resolves to Commons.
     */
    fun loadCollections() {
        if (packCollection.isNotEmpty())
            packCollection.clear()
        val gson = GsonBuilder()
            .registerTypeAdapter(ContentInfo::class.java, JStickerPackCollectionTypeAdapterForSerialize())
            .create()

        val list = getCollectionListPath()
        val listFile = File(list)
        if (!(listFile.isFile && listFile.exists()))
            return

        val type = Array<ContentInfo>::class.java
        val reader = FileReader(list)
        try {
            packCollection = gson.fromJson(reader, type).toCollection(ArrayList())
        } catch (_: Exception) {

        } finally {
            reader.close()
        }
    }

    /**
     * A non-empty key addresses <root>/<key>/<pack> directly, which reaches packs that no
     * collection lists yet, as during importDirectory; a null or empty key resolves through the
     * collections. Returns null when localize.json is absent or unreadable.
     */
    fun readLocalizedTitle(key: String?, stickerPackKey: String): String? {
        try {
            val path =
                if (!key.isNullOrEmpty()) getPackPathForKey(key, stickerPackKey) else resolvePackPath(stickerPackKey)

            val localizePath = "$path/localize.json"
            val file = File(localizePath)
            if (!file.exists()) return null

            // Read with the platform default charset, then parsed with a plain Gson without custom
            // adapters.
            val text = file.bufferedReader(Charset.defaultCharset()).use { it.readText() }
            val localizedInfo = Gson().fromJson(text, LocalizedStickerInfo::class.java)
            return selectLocalizedName(localizedInfo)
        } catch (_: IOException) {
            return null
        }
    }

    /**
     * Clears and rereads the pack key list when packs.list exists, then always reloads collections
     * so that resolvePackPath agrees with the freshly read packs. A parse failure keeps the
     * cleared list.
     */
    fun loadPackList() {
        if (packList.getPacks().isNotEmpty())
            packList.getPacks().clear()
        val list = getPackListPath()
        val file = File(list)
        if (file.isFile && file.exists()) {
            val gson = GsonBuilder()
                .registerTypeAdapter(StickerPackList::class.java, JStickerPackListTypeAdapterForSerialize())
                .create()

            val type = StickerPackList::class.java
            val reader = FileReader(list)
            try {
                packList = gson.fromJson(reader, type)
            } catch (_: Exception) {

            } finally {
                reader.close()
            }
        }
        loadCollections()
    }


    /**
     * Picks a name by the default locale's language code. Unlisted languages fall back to English,
     * for example "nl" returns getEnglish().
     */
    fun selectLocalizedName(localizedInfo: LocalizedStickerInfo): String? {
        return when (Locale.getDefault().language) {
            "ko" -> localizedInfo.getKorean()
            "ja" -> localizedInfo.getJapanese()
            "zh" -> {
                // Only the script "Hans" selects simplified Chinese; a locale with an empty script
                // such as zh-TW, or plain zh, gets the traditional name.
                if (Locale.getDefault().script == "Hans") localizedInfo.getChineseSimplified() else localizedInfo.getChineseTraditional()
            }

            "fr" -> localizedInfo.getFrench()
            "fil" -> localizedInfo.getFilipino()
            "vi" -> localizedInfo.getVietnamese()
            "de" -> localizedInfo.getGerman()
            "pt" -> localizedInfo.getPortuguese()
            "es" -> localizedInfo.getSpanish()
            "it" -> localizedInfo.getItalian()
            "th" -> localizedInfo.getThai()
            "ta" -> localizedInfo.getTamil()
            "ms" -> localizedInfo.getMalay()
            else -> localizedInfo.getEnglish()
        }
    }

    /**
     * Serializes recentList into recent.list and ignores write errors. Unlike saveCollections it
     * does not create the root directory first.
     */
    fun saveRecentList() {
        val gson = GsonBuilder()
            .registerTypeAdapter(RecentStickerList::class.java, JStickerPackRecentListTypeAdapterForSerialize())
            .create()

        val recent = getRecentListPath()
        try {
            val writer = FileStorage.getStreamWriter(recent)
            gson.toJson(recentList, writer)
            writer.flush()
            writer.close()
        } catch (_: Exception) {

        }
    }

    /**
     * Writes the whole packCollection, creating the root directory first because this may be the
     * first file written under it.
     */
    fun saveCollections() {
        val list = getCollectionListPath()
        val gson = GsonBuilder()
            .registerTypeAdapter(ContentInfo::class.java, JStickerPackCollectionTypeAdapterForSerialize())
            .create()

        try {
            val rootDir = File(getStickerPacksRoot())
            if (!rootDir.exists())
                rootDir.mkdirs()

            val writer = FileStorage.getStreamWriter(list)
            gson.toJson(packCollection, writer)
            writer.flush()
            writer.close()
        } catch (_: Exception) {

        }
    }

    /**
     * Appends without a duplicate check, then rewrites the whole collections file.
     */
    fun addToCollections(data: ContentInfo) {
        packCollection.add(data)
        saveCollections()
    }

    fun savePackList() {

        val list = getPackListPath()
        val gson = GsonBuilder()
            .registerTypeAdapter(StickerPackList::class.java, JStickerPackListTypeAdapterForSerialize())
            .create()

        try {
            val writer = FileStorage.getStreamWriter(list)
            gson.toJson(packList, writer)
            writer.flush()
            writer.close()
        } catch (_: Exception) {

        }
    }

    /**
     * Rereads packs.list (which also reloads collections), writes it back in the normalized form,
     * and reloads collections once more.
     */
    fun reloadAll() {
        loadPackList()
        savePackList()
        loadCollections()
    }

    /**
     * The buffer is sized from the file length, so a missing file yields an empty array, which
     * callers treat as "nothing to decode". If reading throws, the buffer is returned as it
     * stands.
     */
    fun readFileBytes(path: String): ByteArray {
        val file = File(path)
        val bytes = ByteArray(file.length().toInt())
        return try {
            file.inputStream().use { it.read(bytes) }
            bytes
        } catch (_: Exception) {
            bytes
        }
    }

    /**
     * Parses the pack's "pack" file from its resolved directory and replaces the stored title with
     * the localized one when localize.json yields a name. Returns null when the file is missing or
     * any step throws.
     */
    override fun findStickerPack(stickerPackKey: String): StickerPackage? {
        val gson =
            GsonBuilder().registerTypeAdapter(StickerPackage::class.java, JStickerPackTypeAdapterForSerialize())
                .create()

        val path = resolvePackPath(stickerPackKey)
        val packFileName = "$path/pack"
        val packFile = File(packFileName)
        if (!(packFile.isFile && packFile.exists())) return null
        val reader = FileReader(packFileName)
        return try {
            val pack = gson.fromJson(reader, StickerPackage::class.java)
            val localizedTitle = readLocalizedTitle(null, stickerPackKey)
            if (localizedTitle != null) {
                pack.title = localizedTitle
            }
            pack
        } catch (_: Exception) {
            null
        } finally {
            reader.close()
        }
    }

    /**
     * Positions in this list are the indexes used by addStickerAt and the other index-based calls.
     */
    override fun getPackKeys(): List<String> = packList.getPacks()

    /**
     * Runs its seeding only while packs.list is absent, so on later calls it returns at once. It
     * builds one pack from the bundled asset folder: every image asset is decoded and stored
     * through createSticker under Commons/<new key>, localize.json is copied and supplies the
     * title, and the pack is listed, added to the Commons collection and written.
     */
    override fun initialize(context: Context) {
        val filePath = getPackListPath()
        val importFile = File(filePath)
        if (importFile.isFile && importFile.exists())
            return

        // Creates and initializes the inherited repository only when none exists yet.
        if (repository == null) {
            repository = StickerKeyStore("FSKsdf1")
            repository?.initKey()
        }
        val root = "Belvirix Basic Stickers"
        var completed = true
        try {
            // Asset names come back relative to root, hence the "$root/$file" paths below.
            val listFiles = context.assets.list("$root")
            val stickers = arrayListOf<RecentSticker>()
            // One key serves as both the directory name and the pack key stored in packs.list.
            val newPackKey = UUID.randomUUID().toString().uppercase()

            val path = getPackDirectory(newPackKey)
            val packPath = "$path/pack"
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            var title = context.getString(R.string.default_sticker_name)
            var localizedFileName: String? = null
            // A null asset listing writes nothing, but completed stays true, so the recent list
            // and reload at the end still run.
            if (listFiles != null) {
                for (file in listFiles) {
                    if (file.endsWith("localize.json")) {
                        localizedFileName = file
                    } else {
                        val filePath = "$root/$file"
                        val options = BitmapFactory.Options().apply {
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }
                        // An asset that cannot be opened or decoded gives null and is skipped
                        // silently.
                        val bitmap = try {
                            context.assets.open(filePath).use { inputStream ->
                                BitmapFactory.decodeStream(inputStream, null, options)
                            }
                        } catch (_: IOException) {
                            null
                        }
                        if (bitmap != null) {
                            val sticker = createSticker(bitmap, null, newPackKey)
                            // createSticker returns null only when an oversized bitmap cannot be
                            // scaled; that aborts the seed, and all of the persistence below is
                            // skipped.
                            if (sticker == null) {
                                completed = false
                                break
                            }
                            stickers.add(sticker)
                        }
                    }

                }
                if (completed) {
                    val gson =
                        GsonBuilder().registerTypeAdapter(StickerPackage::class.java, JStickerPackTypeAdapterForSerialize())
                            .create()

                    if (!localizedFileName.isNullOrEmpty()) {
                        val dst = "$path/$localizedFileName"
                        // The pack is not in any collection yet, so the title lookup with a null
                        // key resolves to the same Commons directory the file was copied into.
                        FileStorage.copyFileFromAssets(context, root, localizedFileName, path, dst)
                        title = readLocalizedTitle(null, newPackKey) ?: context.getString(R.string.default_sticker_name)
                    }
                    val pack = StickerPackage(newPackKey, title, "", "", null, stickers)
                    // The seeded pack becomes the first entry, position 0.
                    if (!packList.getPacks().contains(newPackKey)) {
                        packList.getPacks().add(0, newPackKey)
                        savePackList()
                    }
                    // The seed pack is listed in the Commons collection, so resolvePackPath keeps
                    // finding it under <root>/Commons/<key>, where it was written above.
                    addToCollections(ContentInfo("Commons", "", "", newPackKey, System.currentTimeMillis()))
                    // The "pack" file is written last, after the list and collection already name
                    // the key.
                    val packWriter: Writer =
                        FileStorage.getStreamWriter(packPath)
                    try {
                        gson.toJson(pack, packWriter)
                        packWriter.flush()
                        packWriter.close()
                    } catch (_: Exception) {

                    }
                }
            }
        } catch (_: IOException) {

        }

        // An aborted seed returns here, leaving packs.list unwritten so the next initialize starts
        // over.
        if (!completed)
            return

        // Creates recent.list from the empty in-memory list, then rereads and rewrites the pack
        // list.
        saveRecentList()
        reloadAll()
    }

    override fun loadStickerItemsAsync(addItem: (StickerLayoutData, Boolean) -> Unit, skipCopyright: Boolean) {
        var index = 0
        var first = true
        getPackKeys().forEach { key ->
            try {
                val pack = findStickerPack(key) ?: return@forEach
                if (skipCopyright && !pack.copyright.isNullOrEmpty()) return@forEach


                // Falls back to the stored title and then to "" when there is no localized name.
                val localizedTitle = readLocalizedTitle(null, key)
                val packTitle = localizedTitle ?: pack.title ?: ""


                val randomSticker = pack.stickers.randomOrNull() ?: return@forEach
                val path = resolvePackPath(key)
                val filePath = "$path/${randomSticker.key ?: return@forEach}"
                val file = File(filePath)
                // The length is taken before reading; a missing file gives 0 and is skipped below.
                val fileLength = file.length().toInt()
                val encrypted = ByteArray(fileLength)
                try {
                    file.inputStream().use { it.read(encrypted) }
                } catch (_: Exception) { }

                if (fileLength == 0) return@forEach

                val bitmap = try {
                    // A null result from decryptStickerData produces a null bitmap, not a skip.
                    val decrypted = StickerProvider.decryptStickerData(encrypted, pack.password)
                    if (decrypted != null) BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size) else null
                } catch (_: Exception) {
                    null
                }

                val data = StickerLayoutData().apply {
                    image = bitmap
                    sticker = randomSticker
                    stickerPackKey = key
                    stickerTitle = packTitle
                    // Counts emitted packs, not list positions: if pack 0 is skipped, pack 1 gets
                    // stickerIndex 0.
                    stickerIndex = index++
                    hasCopyright = !pack.copyright.isNullOrEmpty()
                    isAvailable = true
                    contentCode = pack.contentCode
                    copyRight = pack.copyright
                    isAddUser = isLocalizeMissing(key)
                    frame = randomSticker.frame
                }

                addItem.invoke(data, data.hasCopyright)
                if (first) {
                    first = !data.hasCopyright
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Rereads the recent list and emits each entry whose bitmap is cached. A cache miss decodes
     * every sticker of that entry's pack, so one miss warms the whole pack. Entries whose pack is
     * unreadable or whose image cannot be decrypted are dropped without notice.
     */
    override fun loadStickerItems(addItem: (StickerLayoutData, Boolean) -> Unit) {
        loadRecentList()

        var index = 0

        for (sticker in recentList.getStickers()) {
            val packKey = sticker.first
            val key = sticker.second
            val pack = findStickerPack(packKey)
            val copyright = pack?.copyright ?: ""

            if (!bitmapCache.containsKey(key) && pack != null) {
                try {
                    val stickerSize = pack.stickers.size
                    val packPath = resolvePackPath(packKey)
                    for (i in 0 until stickerSize) {
                        val keyString = pack.stickers[i].key
                        if (keyString != null && !bitmapCache.containsKey(keyString)) {
                            val filePath = "/${pack.stickers[i].key}"
                            // The path is the resolved pack directory followed by "/" and the
                            // sticker key.
                            val encrypted = readFileBytes("$packPath$filePath")
                            if (encrypted.isNotEmpty()) {
                                val decrypted = try {
                                    val decryptedBytes = StickerProvider.decryptStickerData(encrypted, pack.password)
                                    decryptedBytes?.let {
                                        BitmapFactory.decodeByteArray(it, 0, it.size)
                                    }
                                } catch (e: Exception) {
                                    null
                                }

                                decrypted?.let {
                                    bitmapCache[keyString] = it
                                }
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }

            val bitmap = bitmapCache[key]
            if (bitmap != null) {
                val recentSticker = StickerLayoutData().apply {
                    image = bitmap
                    // The emitted sticker is a fresh entry stamped with the current time, not the
                    // stored recent entry.
                    this.sticker = RecentSticker(key, Date().time)
                    stickerPackKey = packKey
                    stickerIndex = index++
                    hasCopyright = copyright.isNotEmpty()
                    isAvailable = true
                    contentCode = pack?.contentCode
                    this.copyRight = pack?.copyright
                    isAddUser = isLocalizeMissing(packKey)
                    // The frame is copied from the matching sticker in the pack, when present.
                    pack?.stickers?.find { it.key == key }?.let { stickerData ->
                        stickerData.frame?.let { frame = it }
                    }
                }
                if (recentSticker.isAddUser) {
                }
                if (!recentSticker.hasCopyright || recentSticker.isAvailable) {
                    addItem.invoke(recentSticker, recentSticker.hasCopyright)
                }
            }
        }
    }

    /**
     * Creates the repository when none exists, rereads and rewrites the pack list, writes it
     * again, and finally rereads the recent list.
     */
    override fun release() {
        if (repository == null) {
            repository = StickerKeyStore("FSKsdf1")
            repository?.initKey()
        }
        reloadAll()

        val removeItems = arrayListOf<String>()
        packList.getPacks().forEach { key ->
            try {
                findStickerPack(key)?.let {

                }
            } catch (_: Exception) {
            }
        }
        removeItems.forEach { item ->
            packList.getPacks().removeIf { it == item }
        }

        savePackList()
        loadRecentList()
    }

    override fun isStickerAvailable(stickerIndex: Int): Boolean {
        try {
            if (packList.getPacks().size > stickerIndex && stickerIndex > -1) {
                val packKey = packList.getPacks()[stickerIndex]
                val pack = findStickerPack(packKey) ?: return false
                if (pack.copyright.isNullOrEmpty()) {
                    val path = resolvePackPath(packKey)
                    val localizedFilePath = "$path/localize.json"
                    return !File(localizedFilePath).exists()
                }
            }
        } catch (_: Exception) {
        }
        return false
    }

    override fun setOnCompleteListener(listener: OnCompleteListener) {
        this.listener = listener
    }

    /**
     * Replaces the stickers of the pack named by the first item with the items' stickers in their
     * given order, up to maxStickerCount, and rewrites the pack file. data must be non-empty,
     * since data[0] throws on an empty list.
     */
    override fun setStickerList(data: ArrayList<StickerLayoutData>) {
        val packKey = data[0].stickerPackKey ?: return
        val pack = findStickerPack(packKey) ?: return
        // The pack's list is cleared and refilled in place, so the pack object written below
        // carries the new order.
        val stickerList = pack.stickers as MutableList<RecentSticker>
        stickerList.clear()
        data.forEach { item ->
            item.sticker?.let { sticker ->
                if (pack.stickers.size < maxStickerCount) {
                    stickerList.add(sticker)
                }
            }
        }
        addStickerToPack(pack, packKey)
    }

    /** A pack can be renamed unless it is paid content, which carries a copyright. */
    override fun canRename(index: Int): Boolean {
        val packKey = packList.getPacks().getOrNull(index) ?: return false
        return findStickerPack(packKey)?.copyright.isNullOrEmpty()
    }

    override fun isItemSelectable(position: Int): Boolean {
        val size = packList.getPacks().size
        if (size > position && position > -1) {
            val packKey = packList.getPacks()[position]
            val pack = findStickerPack(packKey)
            return !pack?.copyright.isNullOrEmpty()
        } else {
            return true
        }
    }

    /**
     * Forwards to the listener when one is set; otherwise does nothing.
     */
    override fun onReset() {
        listener?.onComplete()
    }

    /**
     * Moves one key inside packList and persists it. Example: [A, B, C] with source 0 and
     * destination 2 first becomes [B, C], then [B, C, A]. Equal positions return early, before the
     * save, the callback and the reload.
     */
    override fun reorderStickers(
        sourcePosition: Int,
        destinationPosition: Int,
        onComplete: () -> Unit
    ) {
        val packs = packList.getPacks()
        // The remove, insert, save and callback happen as one step under the list's lock.
        synchronized(packs) {
            if (sourcePosition == destinationPosition)
                return
            val item = packs[sourcePosition]
            packs.removeAt(sourcePosition)
            packs.add(destinationPosition, item)
            savePackList()
            onComplete()
        }
        // Replaces packList with the list read back from disk.
        loadPackList()

    }

    /**
     * Imports a directory tree as packs: importDirectory stores them under the content code,
     * encrypting with pwCopyright and recording displayCopyright. A single collection entry for
     * them is added only if no error was reported. A path that is not an existing directory does
     * nothing.
     */
    override fun exportStickerPack(
        files: File,
        contentCode: String,
        pwCopyright: String,
        displayCopyright: String,
        onError: (String) -> Unit
    ) {
        val stickers = ArrayList<RecentSticker>()
        // Key of the top-level directory's pack; sub directories get keys of their own inside
        // importDirectory.
        val packKey = UUID.randomUUID().toString().uppercase()
        if (files.exists() && files.isDirectory) {
            val key = contentCode
            val packKeys = arrayListOf<String>()
            // Set by deleteFiles, which the error callback runs, and checked before the collection
            // is added.
            var failed = false
            // On an import error, the collection entry keyed by the top-level pack key is removed
            // and the collections file rewritten, and no collection entry is added afterwards.
            fun deleteFiles() {
                failed = true
                packCollection.removeIf { it.key == packKey }
                saveCollections()
            }

            importDirectory(
                root = files,
                stickerKey = packKey,
                stickers = stickers,
                prefix = pwCopyright,
                copyright = displayCopyright,
                contentId = contentCode,
                importedPacks = packKeys
            ) {
                deleteFiles()
                onError(it)
            }

            // The collection is keyed by the content code, under which the pack files are stored,
            // and lists every pack key gathered during the recursive import, including sub
            // directories.
            val collectionItem = ContentInfo(key, contentCode, displayCopyright, packKeys, System.currentTimeMillis())
            if (!failed)
                addToCollections(collectionItem)
        }
    }

    /**
     * Walks one directory. Each sub directory becomes its own pack, with a fresh key, the same
     * callbacks and the shared importedPacks. localize.json is copied into the pack directory,
     * while other files are resized, encrypted with prefix and written as
     * <root>/<contentId>/<stickerKey>/<uuid>. Each file past maxStickerCount reports
     * maxCountOverMessage. At the last entry the pack is finished.
     */
    fun importDirectory(
        root: File,
        stickerKey: String,
        stickers: ArrayList<RecentSticker>,
        prefix: String,
        copyright: String,
        contentId: String,
        importedPacks: ArrayList<String>,
        onComplete: (String) -> Unit
    ) {
        // An unreadable directory returns on the next line. An empty one runs no loop at all, so
        // it is neither recorded in importedPacks nor deleted.
        val itemCount = root.listFiles()?.size ?: 0
        val files = root.listFiles() ?: return
        // Counts every entry; sub directories are imported as packs of their own.
        var index = 0
        for (file in files) {
            if (file.isDirectory) {
                val directoryKey = UUID.randomUUID().toString().uppercase()
                // Errors from nested directories reach the same onComplete, and therefore the
                // caller's failure handling.
                importDirectory(file, directoryKey, arrayListOf(), prefix, copyright, contentId, importedPacks) {
                    onComplete(it)
                }
            } else if (file.name.endsWith("localize.json")) {
                // Placed where readLocalizedTitle(contentId, stickerKey) later looks for it.
                val destinationPath = FileStorage.getPath(getPackPathForKey(contentId, stickerKey), "localize.json")
                if (!FileStorage.copyFile(file.absolutePath, destinationPath)) {
                    Log.d("stickerPack", "StoreSticker Fail")
                }
            } else if (stickers.size < maxStickerCount) {
                val randomId = UUID.randomUUID().toString().uppercase()
                try {
                    val bitmapBytes = readResizedPng(file.toPath().toString())
                    if (bitmapBytes != null) {
                        val encrypted = StickerProvider.encryptStickerData(prefix, bitmapBytes)
                        val packPath = getPackPathForKey(contentId, stickerKey)
                        val packDirectory = File(packPath)
                        if (!packDirectory.exists()) {
                            packDirectory.mkdirs()
                        }
                        val filePath = "$packPath/$randomId"
                        FileOutputStream(File(filePath)).use { it.write(encrypted) }
                    }
                } catch (_: Exception) {
                }

                // The entry is recorded whether or not a file was written for it.
                stickers.add(RecentSticker(randomId, Date().time))
            } else {
                onComplete(maxCountOverMessage)
            }

            // A pack is finished only when the loop reaches the last entry reported by
            // listFiles(), sub directories included, as index counts them too. Finishing
            // registers the pack, writes its "pack" file and deletes the whole source tree.
            if (index == (itemCount - 1)) {
                // The key is recorded even when no title is found, so it still appears in the
                // collection's pack list.
                importedPacks.add(stickerKey)
                // Without a readable localize.json the pack is neither listed nor written, yet the
                // source directory below is still deleted.
                val packTitle = readLocalizedTitle(contentId, stickerKey)
                if (packTitle != null) {
                    // A null key skips encryption and takes the failure path below.
                    val key = KeyUtils.makeKey("STICKER_KEY_SEED_PLACEHOLDER")
                    // Encrypts the copyright password with AES-GCM; the IV is stored in front of the cipher text.
                    val password: ByteArray? = if (key != null) {
                        try {
                            val plainBytes = prefix.toByteArray(Charsets.UTF_8)
                            val keyBytes = key.toByteArray(Charsets.UTF_8)
                            val secretKey = SecretKeySpec(keyBytes, "AES")
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                            val encrypted = cipher.doFinal(plainBytes)
                            val iv = cipher.iv
                            // Cipher.init picks a random IV, and GCM appends its authentication
                            // tag to the doFinal output, so the stored bytes are IV, cipher text,
                            // then tag.
                            iv.copyOf(iv.size) + encrypted
                        } catch (_: Exception) {
                            Log.w("EST", "EN0Est!")
                            null
                        }
                    } else {
                        null
                    }

                    // Reports an empty message and returns at once, leaving the source directory
                    // in place and stopping this directory's loop.
                    if (password == null) {
                        onComplete.invoke("")
                        return
                    }
                    val newPack = StickerPackage(stickerKey, packTitle, contentId, copyright, password, stickers)
                    if (!packList.getPacks().contains(stickerKey)) {
                        // Rereading first makes the insert land in the current on-disk list, which
                        // savePackList then writes.
                        reloadAll()
                        packList.getPacks().add(0, stickerKey)
                        savePackList()
                    }
                    val gson = GsonBuilder()
                        .registerTypeAdapter(
                            StickerPackage::class.java,
                            JStickerPackTypeAdapterForSerialize()
                        )
                        .create()

                    val packPath = getPackPathForKey(contentId, stickerKey)
                    val packDirectory = File(packPath)
                    if (!packDirectory.exists()) {
                        packDirectory.mkdirs()
                    }
                    try {
                        val filePath = "$packPath/pack"
                        val packWriter: Writer =
                            FileStorage.getStreamWriter(filePath)
                        gson.toJson(newPack, packWriter)
                        packWriter.flush()
                        packWriter.close()
                    } catch (_: Exception) {
                    }
                    reloadAll()
                }

                // By this point any sub directories have been processed inside the loop, so
                // deleting the whole tree loses nothing still to be imported.
                if (root.exists())
                    root.deleteRecursively()
            }
            index++
        }
    }

    /**
     * Decodes the file and re-encodes it as PNG, scaling it first when either side exceeds
     * maxWidth. Returns null for a missing file, an undecodable image (the null bitmap throws and
     * is caught) or a failed scale.
     */
    fun readResizedPng(imagePath: String): ByteArray? {
        return try {
            val imageFile = File(imagePath)
            if (!imageFile.exists()) return null
            val original = BitmapFactory.decodeFile(imagePath)
            if (original.width > maxWidth || original.height > maxWidth) {
                DrawingResources.scaleToFit(original)?.let { resized -> toPngBytes(resized) }
            } else {
                toPngBytes(original)
            }
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
    }

    /**
     * Drops every decoded bitmap; later display calls decode them again from disk.
     */
    override fun clearBitmapCache() {
        if (bitmapCache.isNotEmpty()) {
            bitmapCache.clear()
        }
    }

    /**
     * Creates an empty pack titled folderName with a fresh key. No collection lists it, so it is
     * stored under Commons and inserted at position 0.
     */
    override fun addStickerPack(folderName: String) {
        val stickers = arrayListOf<RecentSticker>()
        val packKey = UUID.randomUUID().toString().uppercase()
        reloadAll()
        addStickerToPack(StickerPackage(packKey, folderName, "", "", null, stickers), packKey)
    }

    /**
     * Decodes and caches every sticker of the pack at stickerIndex that is not cached yet. An
     * out-of-range index or unreadable pack does nothing, and stickers that fail to decrypt are
     * left out of the cache.
     */
    override fun onStickerCountChanged(stickerIndex: Int) {
        try {
            if (packList.getPacks().size <= stickerIndex || stickerIndex <= -1) return

            val packKey = packList.getPacks()[stickerIndex]
            val pack = findStickerPack(packKey) ?: return

            val packSize = pack.stickers.size
            val packPath = resolvePackPath(packKey)
            for (j in 0 until packSize) {
                val stickerKey = pack.stickers[j].key
                if (stickerKey != null && !bitmapCache.containsKey(stickerKey)) {
                    val filePath = "/${pack.stickers[j].key}"
                    val encryptedData = readFileBytes("$packPath$filePath")
                    if (encryptedData.isNotEmpty()) {
                        val decryptedBitmapBytes = try {
                            val decryptedData = StickerProvider.decryptStickerData(encryptedData, pack.password)
                            decryptedData?.let {
                                BitmapFactory.decodeByteArray(it, 0, it.size)
                            }
                        } catch (_: Exception) {
                            null
                        }

                        decryptedBitmapBytes?.let { bitmap ->
                            bitmapCache[stickerKey] = bitmap
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the pack's title, localized when localize.json provides one, or "" for an
     * out-of-range index, an unreadable pack or a null title.
     */
    override fun getStickerName(stickerIndex: Int): String {
        val size = packList.getPacks().size
        if (size > stickerIndex && stickerIndex > -1) {
            val packKey = packList.getPacks()[stickerIndex]
            val pack = findStickerPack(packKey)
            pack?.let {
                return it.title ?: ""
            }
        }
        return ""
    }

    override fun getStickerCount(): Int {
        return getStickerList().size
    }

    override fun getStickerList(): ArrayList<String> {
        val packKeys = arrayListOf<String>()
        packList.getPacks().forEach {
            val pack = findStickerPack(it) ?: return@forEach
            if (pack.copyright.isNullOrEmpty()) {
                packKeys.add(it)
            }
        }
        return packKeys
    }

    /**
     * Returns the value last set by createStickerPack.
     */
    override fun getStickerPackKey() = stickerName

    /**
     * Hands out the live cache itself, so changes made through the returned map show up here.
     */
    override fun getStickerIndexMap() = bitmapCache

    /**
     * Works in two modes. With contentId set, it builds a new pack with a random key, titled
     * contentId, stored at <root>/<key>/<key> and registered as its own collection. Otherwise it
     * appends to the existing pack whose key is preferredTitle. Images are encrypted with an empty
     * prefix, and if no file is added no listener call is made.
     */
    override fun importStickerFiles(files: List<File>, preferredTitle: String?, listener: StickerContainerLayout.ImportCallback) {
        var key = UUID.randomUUID().toString().uppercase()
        var stickers: MutableList<RecentSticker> = arrayListOf()
        var title = ""
        var sub = ""
        var sub2 = ""
        val password: ByteArray?
        var pack: StickerPackage? = null
        var isNew = false
        if (!contentId.isNullOrEmpty()) {
            isNew = true
            title = contentId ?: ""
            password = null
        } else {

            if (preferredTitle != null)
                key = preferredTitle
            // Without preferredTitle the key is a fresh UUID, so no pack is found and the method
            // returns without calling the listener.
            val existing = WeakReference(findStickerPack(key)).get() ?: return
            // New entries are appended to the existing pack's own list in place.
            stickers = existing.stickers as MutableList<RecentSticker>
            title = existing.title ?: ""
            sub = existing.contentCode ?: ""
            sub2 = existing.copyright ?: ""
            password = existing.password
        }
        var index = 0
        while (index < files.size) {
            // Checked before every file, so a pack that is already full calls onLimitReached at
            // once.
            if (stickers.size >= maxStickerCount) {
                listener.onLimitReached()
                break
            }
            val file = files.getOrNull(index)
            if (file != null) {
                val randomId = UUID.randomUUID().toString().uppercase()
                try {
                    val bitmapBytes = readResizedPng(file.toPath().toString())
                    if (bitmapBytes != null) {
                        val encrypted = StickerProvider.encryptStickerData("", bitmapBytes)
                        // A new pack is written under its own collection path; an existing pack
                        // is written wherever it resolves.
                        val packPath = if (isNew) getPackPathForKey(key, key) else resolvePackPath(key)
                        val packDirectory = File(packPath)
                        if (!packDirectory.exists()) {
                            packDirectory.mkdirs()
                        }
                        val filePath = "$packPath/$randomId"
                        FileOutputStream(File(filePath)).use { it.write(encrypted) }

                    }
                } catch (_: Exception) {
                }
                // The entry is added whether or not the encrypted file was written.
                stickers.add(RecentSticker(randomId, Date().time))
                // Rebuilt on each pass; the last one built is the one written.
                pack = StickerPackage(key, title, sub, sub2, password, stickers)
            }
            index++
        }
        if (stickers.isNotEmpty()) {
            if (isNew) {
                // The key serves as both the collection key and its pack entry, so resolvePackPath
                // then yields <root>/<key>/<key>, where the files were written.
                val item = ContentInfo(key, sub, sub2, key, System.currentTimeMillis())
                addToCollections(item)
            }
            // Must follow the collection registration above, so the pack file is written into the
            // collection directory and not into Commons.
            addStickerToPack(pack, key)
            reloadAll()
            listener.onLoaded(isNew)
        }
    }

    /**
     * Despite the name, returns the number of stickers in the pack, for example 5 for a pack of
     * five; -1 when the key is null or the pack cannot be read.
     */
    override fun indexOfPack(key: String?): Int {
        val pack = key?.let { findStickerPack(it) }
        if (pack == null)
            return -1
        return pack.stickers.size
    }

    override fun setStickerPackKey(key: String?) {
        // This value switches importStickerFiles into new-pack mode.
        contentId = key
    }

    /**
     * True as soon as the in-memory recent list holds any entry.
     */
    override fun isStickerEnabled() = recentList.getStickers().isNotEmpty()

    /**
     * Records (folder, key) as the most recent sticker. A pair already present moves to the front.
     * A new pair first drops the last entry when more than 30 are stored, so the list settles at
     * 31: at 31 entries a new pair removes one and adds one.
     */
    override fun onFolderChanged(folder: String?, key: String?) {
        if (folder == null || key == null) return
        loadRecentList()
        val items = recentList.getStickers()
        val find = Pair(folder, key)
        if (items.remove(find).not() && items.size > 30) {
            items.removeLast()
        }
        items.add(0, find)
        saveRecentList()
    }

    override fun onPackSelected(packKey: String?) {
        // Selecting a pack needs no bookkeeping here.
    }

    /**
     * Puts the key at position 0 when it is not listed yet, then writes the pack JSON into the
     * pack's resolved directory, creating that directory if needed.
     */
    override fun addStickerToPack(pack: StickerPackage?, stickerPackKey: String) {
        if (!packList.getPacks().contains(stickerPackKey)) {
            packList.getPacks().add(0, stickerPackKey)
            savePackList()
        }
        val gson =
            GsonBuilder().registerTypeAdapter(StickerPackage::class.java, JStickerPackTypeAdapterForSerialize())
                .create()

        // The directory depends on the collections loaded at this moment, so a pack's collection
        // must be registered first for the file to land under it.
        val packPath = resolvePackPath(stickerPackKey)
        val existFile = File(packPath)
        if (!existFile.exists())
            existFile.mkdirs()
        try {
            val writer: Writer = FileStorage.getStreamWriter("$packPath/pack")
            gson.toJson(pack, writer)
            writer.flush()
            writer.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the stickers at the given positions from the pack, from the recent list and from
     * disk, then rewrites the pack and reloads both lists. The caller's position list is sorted in
     * place.
     */
    override fun deleteStickersFromPack(stickerPackKey: String, deleteItemList: ArrayList<Int>) {
        try {

            val pack = findStickerPack(stickerPackKey) ?: return
            val stickers = pack.stickers as MutableList<RecentSticker>
            // Highest positions first so earlier removals do not shift the remaining ones.
            deleteItemList.sortByDescending { it }

            for (item in deleteItemList) {
                // A sticker without a key is left in the pack and in the recent list.
                val stickerKey = stickers[item].key ?: continue
                recentList.getStickers().removeIf { it.second == stickerKey }
                stickers.removeAt(item)
                val path = resolvePackPath(stickerPackKey)
                val file = File("$path/$stickerKey")
                if (file.exists())
                    file.deleteRecursively()
            }
            saveRecentList()
            addStickerToPack(pack, stickerPackKey)
            loadPackList()
            loadRecentList()
        } catch (_: Exception) { }
    }

    override fun addStickerAt(index: Int, addItem: (StickerLayoutData, Boolean) -> Unit) {
        val packs = getPackKeys()
        if (packs.size <= index) return

        onStickerCountChanged(index)
        try {
            val key = packs[index]
            val pack = findStickerPack(key)
            var avail = false
            if (pack != null) {
                var i = 0
                for (sticker in pack.stickers) {
                    val stickerKey = sticker.key ?: continue
                    val bitmap = bitmapCache[stickerKey] ?: continue
                    val available = pack.copyright
                    val data = StickerLayoutData().apply {
                        this.image = bitmap
                        this.sticker = sticker
                        this.stickerPackKey = key
                        // Only cached stickers consume an index, so a sticker that fails to decode
                        // shifts the later ones down by one.
                        stickerIndex = i++
                        hasCopyright = !available.isNullOrEmpty()
                        isAvailable = true
                        contentCode = pack.contentCode
                        copyRight = pack.copyright
                        isAddUser = isLocalizeMissing(key)
                        sticker.frame?.let { frame = it }
                    }
                    // Only the last emitted item's flag decides whether the trailing item is sent.
                    avail = data.hasCopyright
                    addItem.invoke(data, data.hasCopyright)
                }
            }
            if (avail.not()) {
                val data = StickerLayoutData().apply {
                    sticker = null
                    stickerPackKey = key
                }
                addItem.invoke(data, false)
            }
        } catch (_: Exception) { }
    }

    /**
     * Deletes the directory of the pack at stickerIndex. When it existed, the pack key and all of
     * its recent entries are removed; both lists are saved either way. Collections and the bitmap
     * cache are not touched.
     */
    override fun onStickerMoved(stickerIndex: Int) {
        if (packList.getPacks().size > stickerIndex && stickerIndex > -1) {
            val packKey = packList.getPacks()[stickerIndex]
            var isModified = false
            val path = resolvePackPath(packKey)
            val stickerFile = File(path)

            if (stickerFile.exists() && stickerFile.isDirectory) {
                try {
                    stickerFile.deleteRecursively()
                } catch (_: Exception) {
                }
                isModified = true
            }

            if (isModified) {
                packList.getPacks().removeIf { it == packKey }
                recentList.getStickers().removeIf { it.first == packKey }
            }
            saveRecentList()

            savePackList()
        }
    }


    /**
     * Renames the pack chosen through onStickerRemoved and clears the selection. findStickerPack
     * swaps in the localized title on each read, so the new name only shows for packs without
     * localize.json.
     */
    override fun renameStickerPack(reName: String) {
        val size = packList.getPacks().size
        if (size > selectedIndex && selectedIndex != -1) {
            val packKey = packList.getPacks()[selectedIndex]
            val pack = findStickerPack(packKey) ?: return
            pack.title = reName
            addStickerToPack(pack, packKey)
            selectedIndex = -1
        }
    }


    /**
     * Only stores the name; no pack is created here.
     */
    override fun createStickerPack(name: String) {
        stickerName = name
    }

    /**
     * Stores the bitmap as an encrypted PNG named by a new uppercase UUID in the pack's resolved
     * directory and returns the matching entry with its frame. Returns null only when an oversized
     * bitmap cannot be scaled; write errors are swallowed and the entry is returned anyway.
     */
    override fun createSticker(bitmap: Bitmap, frame: PageRect?, stickerPackKey: String): RecentSticker? {
        val key = UUID.randomUUID().toString()
        val upperKey = key.uppercase()

        try {
            // The original is encoded first and replaced by the scaled encoding only when a side
            // exceeds maxWidth.
            var pngBytes = bitmap.let(::toPngBytes)
            if (bitmap.width > maxWidth || bitmap.height > maxWidth) {
                DrawingResources.scaleToFit(bitmap)?.let { resized -> pngBytes = toPngBytes(resized) } ?: return null
            }

            val encryptedBytes = StickerProvider.encryptStickerData("", pngBytes)
            val packPath = resolvePackPath(stickerPackKey)

            val dir = File(packPath)
            if (!dir.exists()) dir.mkdirs()

            val filePath = "$packPath/$upperKey"
            FileOutputStream(File(filePath)).use {
                it.write(encryptedBytes)
            }

        } catch (_: Exception) {
        }

        return RecentSticker(upperKey, Date().time, frame)
    }

    override fun onStickerRemoved(stickerIndex: Int) {
        // Only remembers the position; renameStickerPack acts on it.
        selectedIndex = stickerIndex
    }

    /**
     * Removes recent entries by their positions in the freshly loaded list. Each removal matches
     * by sticker key, so every entry sharing that key goes. An out-of-range position throws, and
     * the catch then skips the save, leaving recent.list unchanged.
     */
    override fun deleteStickers(deleteItemList: ArrayList<Int>) {
        try {

            loadRecentList()
            val recentList = this.recentList.getStickers()
            // Highest positions first so earlier removals do not shift the remaining ones.
            deleteItemList.sortByDescending { it }

            for (item in deleteItemList) {
                val removeKey = recentList[item].second
                this@StickerPackManager.recentList.getStickers()
                    .removeIf { it.second == removeKey }
            }
            saveRecentList()
        } catch (_: Exception) { }
    }

    /**
     * Rereads the pack list and returns true as soon as a readable pack's contentCode equals
     * contentId; false otherwise or on any error.
     */
    override fun hasContent(contentId: String): Boolean {
        try {
            loadPackList()
            for (packKey in packList.getPacks()) {
                // Packs that cannot be read are skipped, and the search goes on.
                val pack = findStickerPack(packKey) ?: continue
                if (pack.contentCode == contentId) {
                    return true
                }
            }
        } catch (_: Exception) {
        }
        return false
    }

}
