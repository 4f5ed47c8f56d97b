/*
 * Encrypts and decrypts strings with an AES key held in the Android Keystore under the alias given
 * to the constructor. initKey has to run first, because encrypt and decrypt only fetch the key
 * entry by alias and never create it. encrypt returns Base64 of the IV followed by the ciphertext,
 * and decrypt splits that layout back apart using a 16-byte IV.
 */
package geometry

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

class StickerKeyStore(
    private val alias: String
) {

    /**
     * Set only by initKey, and only when it has to generate a key.
     */
    private var keyGenerator: KeyGenerator? = null

    private val algorithm = KeyProperties.KEY_ALGORITHM_AES
    private val blockMode = KeyProperties.BLOCK_MODE_CBC
    private val padding = KeyProperties.ENCRYPTION_PADDING_PKCS7
    private val keyStoreType = "AndroidKeyStore"
    private val keyStoreProvider = "AndroidKeyStore"
    private val transformation = "$algorithm/$blockMode/$padding"

    fun encrypt(data: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }

        // A missing alias makes this cast throw, and encrypt doesn't catch it, so the error
        // reaches the caller.
        val secretKeyEntry =
            keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry

        val key = secretKeyEntry.secretKey

        val cipher = Cipher.getInstance(transformation).apply {
            init(Cipher.ENCRYPT_MODE, key)
        }

        val dataAsByteArray = data.toByteArray(Charsets.UTF_8)
        val inputBuffer = cipher.doFinal(dataAsByteArray)

        // The generated IV is stored in front of the ciphertext
        val iv = cipher.iv

        val ivClone = iv.copyOf()

        // NO_WRAP keeps the Base64 text on a single line.
        val enc = Base64.encode(ivClone + inputBuffer, Base64.NO_WRAP)

        return String(enc, Charsets.UTF_8)
    }
    fun decrypt(data: String): String {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
            }

            val secretKeyEntry =
                keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry

            val secretKey = secretKeyEntry.secretKey

            val encryptedData = Base64.decode(data, Base64.DEFAULT)

            // The first 16 bytes are the IV, the AES block size, as written by encrypt.
            val encryptedDataIV = encryptedData.slice(0..15).toByteArray()

            val encryptedByteArray = encryptedData.copyOfRange(16, encryptedData.size)

            val cipher = Cipher.getInstance(transformation).apply {
                init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(encryptedDataIV))
            }

            val decrypted = cipher.doFinal(encryptedByteArray)

            return String(decrypted, Charsets.UTF_8)

        } catch (ex: Exception) {
            // On any failure, such as a missing key, bad Base64 or a wrong padding, the input text
            // is returned unchanged instead of throwing.
            return data
        }
    }

    fun initKey() {
        try {
            val keyStore = KeyStore.getInstance(keyStoreType)
                .apply { load(null) }
            // An existing key under the alias is reused, so repeated calls never replace it. Any
            // error is swallowed here and shows up later, when encrypt or decrypt can't load the
            // entry.
            if (!keyStore.containsAlias(alias)) {
                keyGenerator = KeyGenerator.getInstance(algorithm, keyStoreProvider)
                val builder = KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(blockMode)
                    .setEncryptionPaddings(padding)
                keyGenerator?.init(builder.build())
                keyGenerator?.generateKey()
            }

        } catch (ex: java.lang.Exception) {
        }
    }
}
