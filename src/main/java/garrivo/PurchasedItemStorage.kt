package garrivo

import android.content.Context
import app.drawing.model.StoragePaths
import com.google.gson.GsonBuilder
import geometry.SecureFileStore
import geometry.StickerKeyStore
import java.io.File
import java.io.StringWriter

object PurchasedItemStorage {
    fun savePurchasedItems(context: Context, purchasedItems: ArrayList<PurchasedItem>) {
        val purchasedItemsCopy = mutableListOf<PurchasedItem>()
        for (purchasedItem in purchasedItems) {
            // A key store is created for each item from its product ID and initialized before
            // encrypt is called.
            val storeKey = StickerKeyStore(purchasedItem.productId)
            storeKey.initKey()
            // Changing a copy keeps the caller's list holding the plain keys.
            val sourceItem = purchasedItem.copy()

            try {
                val copyrightKey = storeKey.encrypt(sourceItem.copyrightKey).toCharArray()
                sourceItem.copyrightKey = String(copyrightKey)
            } catch (e: Exception) {
                // the copyright key is kept unencrypted when encryption fails
            }

            purchasedItemsCopy.add(sourceItem)
        }

        val purchasedList = purchasedItemsCopy.toList()
        val security = PurchasedItemList(purchasedList)

        val fileName = "p%s%s%s.l.%s".format("s", "i", "l", "v1")
        val builder = GsonBuilder()
        val gson = builder.create()
        val writer = StringWriter()
        gson.toJson(security, writer)
        writer.flush()
        writer.close()
        val data = writer.toString()

        if (data.isNotEmpty()) {
            val ret = SecureFileStore.writeEncryptedFile(context, fileName, data)
            // The old file is deleted only when SecureFileStore reports success, so a failed write
            // leaves it in place.
            if (ret) {
                val basePath = "%s/%s".format(StoragePaths.belvirixPath, "Configures")
                val oldFilePath = "%s/%s"
                    .format(basePath, "purchasedItemInfo.list")
                val file = File(oldFilePath)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }
}
