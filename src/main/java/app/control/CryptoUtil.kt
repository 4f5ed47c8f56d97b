package app.control

import android.content.Context
import geometry.StickerKeyStore

/**
 * Encrypts the courses-site tokens kept in the auth file with a key held in the Android key
 * store; [initialize] creates the key on first use.
 */
object CryptoUtil {
    private val keyStore = StickerKeyStore("DMCAuthInfo")

    fun initialize(context: Context) {
        keyStore.initKey()
    }

    fun encrypt(plainText: String): String = keyStore.encrypt(plainText)

    fun decrypt(encrypted: String): String = keyStore.decrypt(encrypted)
}
