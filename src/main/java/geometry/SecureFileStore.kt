package geometry

import android.content.Context
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

object SecureFileStore {
/**
 * Layout is an 8-byte little-endian uncompressed length followed by raw deflate data with no zlib
 * header. An empty string gives only the 8-byte header.
 */
private fun compress(data: String): ByteArray {

        // Convert the input string to a ByteArray using UTF-8 encoding.
        val byteArray = data.toByteArray(Charsets.UTF_8)

        // Create a new ByteArray for the compressed data, with sixteen times the size of the input.
        val output = ByteArray(byteArray.size * 16)

        // Create a new Deflater instance with default compression and nowrap set to true.
        val compressor = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        compressor.setInput(byteArray)
        compressor.finish()

        // Compress the data and store it in the output ByteArray.
        val sizeCompress = compressor.deflate(output);

        compressor.end()

        // 8-byte little-endian header holding the uncompressed length
        val headerArray = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(byteArray.size.toLong())
            .array()

        val evalData = headerArray + output.copyOf(sizeCompress)

        return evalData;
    }

    /**
     * The length header is skipped, not read. Output is limited to 16 times the stored size, so
     * longer content comes back cut short.
     */
    private fun decompress(input: ByteArray): String? {
        try {
            // Create a new Inflater instance with nowrap set to true.
            val decompressor = Inflater(true)
            decompressor.setInput(input, 8, input.size - 8)

            // Create a new ByteArray for the decompressed data, with sixteen times the size of the input.
            val output = ByteArray(input.size * 16)
            // Decompress the data and store it in the output ByteArray.
            val sizeDecompress = decompressor.inflate(output);

            decompressor.end()

            // Convert the decompressed data to a UTF-8 encoded string and return it.
            return String(output, 0, sizeDecompress, Charset.forName("UTF-8"));

        } catch (ignored: UnsupportedEncodingException) {
            return null
        } catch (ignored: DataFormatException) {
            return null
        }
    }

    /**
     * Each file name gets its own key alias: dots become underscores, NUL characters are dropped,
     * and "F" is prefixed. For example, "a.json" gives "Fa_json".
     */
    private fun cipherFor(
        path: String
    ): StickerKeyStore {
        val aliasName = path.toCharArray();
        val strAlias = String(aliasName).replace(".", "_").replace("\u0000", "")
        val keyStore = StickerKeyStore(String.format("F%s",strAlias))
        keyStore.initKey()
        return keyStore
    }
    /**
     * Reverses writeEncryptedFile by inflating first, then decrypting. Returns null when the file
     * is missing or anything fails.
     */
    fun readEncryptedFile(
        context:Context,
        fileName: String
    ): String? {
        try {
            if (!File(context.filesDir, fileName).exists())
                return null;
            val inputStream = context.openFileInput(fileName)
            try {
                val enc = decompress(inputStream.readBytes());
                if (enc != null)
                    return cipherFor(fileName).decrypt(enc)

            } catch (ex: java.lang.Exception) {
            } finally {
                inputStream.close()
            }
        } catch (ex: java.lang.Exception) {
        }
        return null
    }
    /**
     * The text is encrypted to Base64 first and then compressed. The whole file is replaced, and
     * any failure returns false.
     */
    fun writeEncryptedFile(
        context:Context,
        fileName: String,
        text: String
    ): Boolean {
        try {
            val content= cipherFor(fileName).encrypt(text);
            val compressed = compress(content);
            val fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            fileOutputStream.write(compressed)
            fileOutputStream.close()
            fileOutputStream.flush()

            return true;
        } catch (ex: java.lang.Exception) {
            return false
        }
    }
}
