package geometry

import android.util.Base64
import android.util.Log
import app.drawing.model.DocumentRegistry
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelper
{

    var initialSpacing: Float = 34.133335f
    var marginStart: Float = 50f
    var marginEnd: Float = 50f
    var marginTop: Float = 50f
    var paddingSmall: Float = 30f
    var paddingTiny: Float = 20f

    // Input layout: 12-byte IV, then the ciphertext with its 16-byte GCM tag appended
    fun decrypt(encrypted: String,key: String): String
    {
        // The key string's UTF-8 bytes are the raw AES key, so they must be 16, 24 or 32 bytes
        // long or init throws and the catch returns encrypted.
        return try
        {
            val decodedByte = Base64.decode(encrypted.toByteArray(), Base64.NO_WRAP)

            // A decoded payload under 16 bytes throws in these slices and lands in the catch; a
            // 40-byte payload gives bytes 0 to 11 as IV and 28 bytes of ciphertext plus tag.
            val iv = decodedByte.sliceArray(0..11)
            val cipherTextWithTag = decodedByte.copyOfRange(12, decodedByte.size)
            val cipherText = decodedByte.sliceArray(12..<decodedByte.size - 16)
            val tag = decodedByte.sliceArray(decodedByte.size - 16..<decodedByte.size)

            val spec = SecretKeySpec(key.toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            // GCMParameterSpec takes the tag length in bits, so 16 bytes becomes 128.
            cipher.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(tag.size * 8, iv))
            // The tag goes through update with the ciphertext; doFinal verifies it and throws on a
            // wrong key or altered bytes, so no plaintext comes back unless the tag matches.
            cipher.update(cipherTextWithTag, 0, cipherTextWithTag.size)
            val plainText = cipher.doFinal()

            String(plainText)
        }
        catch (e: Exception)
        {

            Log.w("Dec","Failed Dec1!!!!!")
            encrypted
        }
    }

    fun decryptStored(encoded: String?, copyrighter : String): String
    {
        var nencoded = encoded
        if(nencoded== null)
            nencoded = DocumentRegistry.findEntry(copyrighter)?.encodedText?.toCharArray()?.let { String(it) } ?: ""


        val keyString = DocumentRegistry.findKey(copyrighter)
            ?: return nencoded
        return if (nencoded.isNotEmpty()) {
            try {
                val decodedByte =
                    Base64.decode(nencoded.toByteArray(), Base64.NO_WRAP)
                val iv = decodedByte.sliceArray(0..11)
                val cipherTextWithTag = decodedByte.copyOfRange(12, decodedByte.size)
                val cipherText = decodedByte.sliceArray(12..<decodedByte.size - 16)
                val tag =
                    decodedByte.sliceArray(decodedByte.size - 16..<decodedByte.size)
                val key = SecretKeySpec(keyString.toByteArray(), "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(tag.size * 8, iv)
                )
                cipher.update(cipherTextWithTag, 0, cipherTextWithTag.size)
                val plainText = cipher.doFinal()
                String(plainText)
            } catch (e: Exception) {
                Log.w("Dec","Failed Dec!!!!!")
                nencoded
            }
        } else {
            nencoded
        }
    }
    // The payload is URL-safe Base64, and the key is standard Base64 decoded to raw bytes, so a
    // 44-character key yields 32 bytes for AES-256.
    fun decryptBase64Key(encrypted: String,key: String): String
    {
        return try
        {
            val decodedByte = Base64.decode(encrypted.toByteArray(), Base64.URL_SAFE)

            val iv = decodedByte.sliceArray(0..11)
            val cipherTextWithTag = decodedByte.copyOfRange(12, decodedByte.size)
            val cipherText = decodedByte.sliceArray(12..<decodedByte.size - 16)
            val tag = decodedByte.sliceArray(decodedByte.size - 16..<decodedByte.size)

            val keyString = Base64.decode(key, Base64.NO_WRAP)
            val spec = SecretKeySpec(keyString , "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            cipher.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(tag.size * 8, iv))
            cipher.update(cipherTextWithTag, 0, cipherTextWithTag.size)
            val plainText = cipher.doFinal()

            String(plainText)
        }
        catch (e: Exception)
        {

            Log.d("SCO","DTU0!!!!!")

            encrypted
        }
    }


    fun encryptStored(plainText: String, copyrighter: String): String
    {
        val keyString = DocumentRegistry.findKey(copyrighter) ?: return plainText
        if (plainText.isNotEmpty())
        {
            try
            {
                val byteText = plainText.toByteArray()
                val byteKey = keyString.toByteArray()
                val key = SecretKeySpec(byteKey, "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Without explicit parameters the provider picks a fresh IV, read back afterwards
                // through cipher.iv; decrypt expects it to be 12 bytes.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                // In encrypt mode the output size is the text length plus the 16-byte tag, so 5
                // bytes of text give a 21-byte buffer.
                val ivdText = ByteArray(cipher.getOutputSize(byteText.size))
                cipher.update(byteText, 0, byteText.size)
                cipher.doFinal(ivdText, 0)
                val iv = cipher.iv
                // Putting the IV in front produces the layout the decrypt methods slice apart.
                val encryptedText = Base64.encode(iv + ivdText, Base64.NO_WRAP)
                return String(encryptedText)
            }
            catch (e: Exception)
            {
                Log.w("Enc","Failed Enc!!!!!")
                return plainText
            }
        }
        else
        {
            return plainText
        }
    }

    // The key is passed in rather than looked up; since the IV is new each call, the same text and
    // key give different output every time.
    fun encrypt(plainText: String, key: String): String
    {
        return try
        {
            val byteText = plainText.toByteArray()
            val byteKey = key.toByteArray()
            val spec = SecretKeySpec(byteKey, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, spec)
            val ivdText = ByteArray(cipher.getOutputSize(byteText.size))
            cipher.update(byteText, 0, byteText.size)
            cipher.doFinal(ivdText, 0)
            val iv = cipher.iv
            val encryptedText = Base64.encode(iv + ivdText, Base64.NO_WRAP)

            String(encryptedText)
        }
        catch (e: Exception)
        {
            Log.w("Enc","Failed Enc!!!!!")
            plainText
        }
    }



}
