/*
 * Defines the sticker data source as an open base class. Its query methods return empty, false or
 * no-position defaults and its action methods do nothing, so a subclass supplies the real
 * behaviour by overriding them. Rows reach the lists as StickerLayoutData, which the loading
 * methods hand to callbacks one at a time, and completions come back through Callback2. The
 * companion object holds the AES-GCM helpers: encryption puts the cipher's nonce in front of its
 * output, and decryption first unwraps a key from the content code and then uses that key on the
 * sticker bytes.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.content.Context
import android.graphics.Bitmap
import android.util.ArrayMap
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import annotation.RecentSticker
import annotation.StickerPackage
import geometry.StickerKeyStore
import app.drawing2.PageRect
import util.Common
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

open class StickerProvider {

    /**
     * One row of a sticker or pack list. stickerIndex starts at RecyclerView.NO_POSITION until the
     * row is given a place, while isAvailable and hasCopyright start true unless the loader sets
     * them otherwise.
     */
    data class StickerLayoutData(
        var isSelected: Boolean = false,
        var sticker: RecentSticker? = null,
        var stickerPackKey: String? = null,
        var stickerTitle: String = "",
        var stickerIndex: Int = RecyclerView.NO_POSITION,
        var isAvailable: Boolean = true,
        var image: Bitmap? = null,
        var hasCopyright: Boolean = true,
        var attachSticker: Boolean = false,
        var contentCode: String? = null,
        var copyRight : String? = null,
        var isAddUser: Boolean = false,
        var frame: PageRect? = null
    )

    /**
     * Completion hook for provider operations; StickerSettingLayout's DeleteStickerPackTask and
     * CompleteCallback implement it to reload the pack list.
     */
    interface Callback2 {
        fun onComplete()
    }

    val maxWidth = 700f
    var pendingLoad = false

    val maxStickerCount = 250
    val maxCountOverMessage = "MAX_STICKER_COUNT_OVER"
    val maxPremiumCount = 250
    val premiumPromoText = "Premium Stickers Promote"

    /** Title of the row that stands for the premium sticker set. */
    val premiumSetTitle: String
        get() = premiumPromoText

    /**
     * The getter is renamed on the JVM because a property named packKeys would otherwise compile
     * to getPackKeys(), which clashes with the open method below. Reading the property calls that
     * method, so overrides show through.
     */
    @get:JvmName("packKeysValue")
    val packKeys: List<String>
        get() = getPackKeys()

    /**
     * Renamed for the same reason as packKeys, here to avoid a clash with getStickerCount().
     */
    @get:JvmName("stickerCountValue")
    val stickerCount: Int
        get() = getStickerCount()
    /**
     * Apart from this one returning true, every query below answers with an empty value, null,
     * zero, false or NO_POSITION until a subclass overrides it.
     */
    open fun isStickerEnabled() = true

    open fun getStickerName(stickerIndex: Int): String { return "" }
    open fun findStickerPack(stickerPackKey: String): StickerPackage? { return null }
    open fun getStickerPackKey(): String? { return null }
    /** The title of the sticker pack being edited (the folder the rename popup shows), or "". */
    open fun getFolderName(): String = getStickerPackKey()?.let { findStickerPack(it)?.title } ?: ""
    open fun getPackKeys(): List<String> { return arrayListOf() }
    open fun getStickerIndexMap(): ArrayMap<String, *> { return ArrayMap<String, Any>() }
    open fun getStickerCount(): Int { return 0 }
    open fun indexOfPack(packKey: String?): Int { return RecyclerView.NO_POSITION }
    open fun isStickerAvailable(stickerIndex: Int): Boolean { return false }
    /**
     * StickerSettingLayout enables its edit buttons only when this returns true for the chosen
     * pack, so with this default they stay disabled.
     */
    open fun isItemSelectable(index: Int): Boolean { return false }
    /** Whether the pack at [index] may be renamed. */
    open fun canRename(index: Int): Boolean { return false }
    open fun getStickerList(): ArrayList<String> { return arrayListOf() }

    /**
     * Renamed for the same reason as packKeys, to avoid a clash with getStickerIndexMap().
     */
    @get:JvmName("stickerIndexMapValue")
    val stickerIndexMap: ArrayMap<String, *>
        get() = getStickerIndexMap()

    /** Drops the decoded sticker images kept in memory. */
    open fun clearBitmapCache() { }
    open fun addStickerPack(folderName: String) { }
    /** The sticker at [stickerIndex] was added or removed; the pack's count is to be refreshed. */
    open fun onStickerCountChanged(stickerIndex: Int) { }
    open fun setStickerPackKey(key: String?) { }
    open fun hasContent(contentId: String): Boolean { return false }

    open fun initialize(context: Context) { }
    open fun release() { }
    
    open fun setOnCompleteListener(listener: Callback2) { }
    open fun onReset() { }
    open fun onStickerMoved(addedIndex: Int) { }
    open fun onPackChanged(selectedPackKey: String?) { }
    open fun onPackSelected(selectedPackKey: String?) { }

    /**
     * The loader hands each row to addItem together with a selected flag; the callers in this
     * package append the row and ignore the flag.
     */
    open fun loadStickerItems(addItem: (item: StickerProvider.StickerLayoutData, selected: Boolean) -> Unit) { }
    open fun setStickerList(data: ArrayList<StickerProvider.StickerLayoutData>) {  }

    open fun isContentAvailable(contentId: String): Boolean { return false }
    open fun loadStickerItemsAsync(addItem: (item: StickerProvider.StickerLayoutData, selected: Boolean) -> Unit, packSelected: Boolean) { }

    open fun onRefresh() { }
    open fun addStickerToPack(stickerPack: StickerPackage?, stickerPackKey: String) { }

    open fun renameStickerPack(reName: String) { }
    open fun createStickerPack(name: String) { }

    open fun deleteStickers(deleteItemList: ArrayList<Int>) { }

    open fun exportStickerPack(
        files: File,
        contentCode: String,
        pwCopyright: String,
        displayCopyright: String,
        onError: (String) -> Unit
    ) { }
    open fun importStickerFiles(
        files: List<File>,
        packKey: String?,
        listener: StickerContainerLayout.ImportCallback
    ) { }

    /**
     * Delegates to addStickerPack, which does nothing here, so overriding addStickerPack also
     * changes what createFolder does; StickerAddSelectionListener calls this with the result of
     * the selection operation.
     */
    open fun createFolder(folderName: String) = addStickerPack(folderName)

    open fun createSticker(bitmap: Bitmap, frame: PageRect?, stickerPackKey: String): RecentSticker? {
        return RecentSticker("", 0L)
    }

    open fun addStickerAt(index: Int, addItem: (item: StickerLayoutData, reLoad: Boolean) -> Unit) { }
    open fun deleteStickersFromPack(stickerPackKey: String, deleteItemList: ArrayList<Int>) { }

    open fun onStickerRemoved(deleteIndex: Int) { }
    open fun onStickerIndexChanged(index: Int) { }

    open fun onFolderChanged(currentPackKey: String?, selectedPackKey: String?) { }
    open fun reorderStickers(fromIndex: Int, toIndex: Int, onComplete: () -> Unit) { }

    companion object {
        /**
         * Returns stickerData unchanged for an empty password. Otherwise the password's UTF-8
         * bytes are the raw AES key, so they must be 16, 24 or 32 bytes long, or init throws and
         * the result is null. Initialising without parameters lets the provider pick a fresh
         * nonce, which is read back from cipher.iv and placed in front. With the default 12-byte
         * nonce and 16-byte tag, 100 input bytes give 12 + 100 + 16 = 128 output bytes.
         */
        fun encryptStickerData(password: String, stickerData: ByteArray): ByteArray? {
            if(password.isEmpty()) return stickerData

            val encryptedBB = try {
                val bb = password.toByteArray(Charsets.UTF_8)
                val keySpec = SecretKeySpec(bb, "AES")
                val cipher =
                    Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, keySpec)
                val c_data = cipher.doFinal(stickerData)
                val iv = cipher.iv
                val enData = iv.copyOf()
                enData + c_data!!
            } catch (e: Exception) {
                Log.d("EST", "EN1Est!")
                null
            }
            return encryptedBB
        }

        /**
         * Works in two stages. A null or empty contentCode means the data is not encrypted, and it
         * is returned as is. Otherwise contentCode is itself decrypted with a key taken from the
         * app resources, and its plaintext becomes the AES key for enStickerData. A missing
         * resource key or a failure in either stage returns null.
         */
        fun decryptStickerData(enStickerData: ByteArray, contentCode: ByteArray?): ByteArray? {
            if (contentCode != null && contentCode.isNotEmpty()) {
                val key = Common.getResource("<STICKER_KEY_SEED>")
                val bb = if (key != null) {
                    // Input shorter than the 12-byte nonce makes slice or copyOfRange throw, and
                    // the catch turns that into null, like any cipher failure.
                    try {
                        // the first 12 bytes hold the GCM nonce
                        val nonce =
                            contentCode.slice(0..11).toByteArray()
                        // Everything after the nonce goes to the cipher: the ciphertext followed
                        // by the 16-byte tag that the 128-bit GCMParameterSpec expects. doFinal
                        // checks the tag, so a wrong key or altered bytes throw
                        // AEADBadTagException and yield null.
                        val totalData = contentCode.copyOfRange(12, contentCode.size)
                        val c_slice1 = contentCode.slice(12..contentCode.size - 1 - 16)
                            .toByteArray()
                        val c_slice2 = contentCode.slice(contentCode.size - 16..contentCode.size - 1)
                            .toByteArray()
                        // The resource string's UTF-8 bytes serve directly as the AES key, so
                        // their length must be 16, 24 or 32 bytes.
                        val bbKey = key.toByteArray(Charsets.UTF_8)
                        val keySpec = SecretKeySpec(bbKey, "AES")
                        val cipher =
                            Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(
                            Cipher.DECRYPT_MODE, keySpec,
                            GCMParameterSpec(128, nonce)
                        )
                        cipher.update(totalData, 0, totalData.size)

                        cipher.doFinal()
                    } catch (e: Exception) {
                        Log.w("ESTD", "Failed D0!")
                        null
                    }
                } else {
                    null
                }

                return if (bb != null) {
                    try {
                        // The layout matches encryptStickerData's output. For 140 bytes, the first
                        // 12 are the nonce and the other 128 are ciphertext plus tag, which leaves
                        // 112 plaintext bytes once doFinal has verified the tag.
                        val nonce =
                            enStickerData.slice(0..11).toByteArray()
                        val totalData = enStickerData.copyOfRange(12, enStickerData.size)
                        val c_slice1 =
                            enStickerData.slice(12..enStickerData.size - 1 - 16)
                                .toByteArray()
                        val c_slice2 =
                            enStickerData.slice(enStickerData.size - 16..enStickerData.size - 1)
                                .toByteArray()
                        // The decrypted content code is used as the raw key, so it too must be 16,
                        // 24 or 32 bytes long, or init throws and the result is null.
                        val keySpec = SecretKeySpec(bb, "AES")
                        val cipher =
                            Cipher.getInstance("AES/GCM/NoPadding")
                        cipher.init(
                            Cipher.DECRYPT_MODE, keySpec,
                            GCMParameterSpec(128, nonce)
                        )
                        cipher.update(totalData, 0, totalData.size)
                        cipher.doFinal()
                    } catch (e: Exception) {
                        Log.w("ESTD", "Failed D02")
                        null
                    }
                } else {
                    null
                }
            } else {
                return enStickerData
            }
        }
    }

    /**
     * Nullable and unset by default.
     */
    var repository: StickerKeyStore? = null
}
