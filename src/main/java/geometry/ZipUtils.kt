/*
 * Creates and extracts zip archives on local storage. Entry names and output paths are
 * NFC-normalized and pass a length guard: file names of 245 bytes or more are shortened and given
 * the first counter from 0 to 999 that no existing file uses. unzip extracts with java.util.zip,
 * skips entries that resolve outside the destination, and hands any failure to
 * ZipUtils2.unzipSilently. The zip functions write a level-0 archive from one file or a directory
 * tree through addDirectoryToZip, then reopen it with zip4j and return its path only when it reads
 * as valid.
 */
package geometry

import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.Normalizer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import net.lingala.zip4j.ZipFile as ZipArchive

object ZipUtils {
    /**
     * baseDir is used only to test which shortened names are already taken; the returned path is
     * relative to it.
     */
    fun safeEntryPath(baseDir: String, rawEntryName: String): String {
        // NFC で正規化する（NFD の結合文字を合成する）
        val safeEntryName = Normalizer.normalize(rawEntryName, Normalizer.Form.NFC)
        val fullFileName = safeEntryName.substringAfterLast("/")

        // The limit counts UTF-8 bytes, while the cut below counts characters, so names with
        // multi-byte characters end up far shorter than the limit.
        if (fullFileName.toByteArray().size >= 245) {
            // ファイル名が長すぎる場合は短くして、空いている連番を付ける
            val org = 1000

            val path = safeEntryName.substring(0, safeEntryName.length - fullFileName.length)
            val extension = fullFileName.substringAfterLast("/").substringAfterLast(".")
            // With extension "txt", the name keeps 81 − 3 − 3 = 75 characters, and the candidates
            // are those 75 characters followed by "0.txt", "1.txt" and so on.
            val rawFileName = fullFileName.substring(
                0, (81 - extension.length - 3).coerceAtLeast(0)
            )

            var count = 0

            while (count < org) {

                val newName = "$rawFileName${count}.${extension}"

                val entryPath = path + newName
                val safeEntryPaths = Normalizer.normalize(entryPath, Normalizer.Form.NFC)
                val checkFile = File("$baseDir/$safeEntryPaths")
                // A candidate counts as taken only when it exists as a regular file; a directory
                // at that path still counts as free.
                val isFree = checkFile.let { !it.isFile || !it.exists() }

                if (isFree) {
                    return safeEntryPaths
                }
                count++
            }
        }

        // Reached for short names, and also when all 1000 counters are taken; in that case the
        // long name is returned unchanged.
        return safeEntryName
    }

    /**
     * Shortens names the same way as safeEntryPath, but checks each candidate as the path itself
     * (absolute, or relative to the working directory) and does not normalize it again.
     */
    fun uniqueOutputPath(rawEntryName: String): String {
        // NFC で正規化する（NFD の結合文字を合成する）
        val safeEntryName = Normalizer.normalize(rawEntryName, Normalizer.Form.NFC)
        val fullFileName = safeEntryName.substringAfterLast("/")

        if (fullFileName.toByteArray().size >= 245) {
            // ファイル名が長すぎる場合は短くして、空いている連番を付ける
            val org = 1000

            val path = safeEntryName.substring(0, safeEntryName.length - fullFileName.length)
            val extension = fullFileName.substringAfterLast("/").substringAfterLast(".")
            val rawFileName = fullFileName.substring(
                0, (81 - extension.length - 3).coerceAtLeast(0)
            )

            var count = 0

            while (count < org) {

                val newName = "$rawFileName${count}.${extension}"

                val entryPath = path + newName
                val checkFile = File(entryPath)
                val isFree = checkFile.let { !it.isFile || !it.exists() }

                if (isFree) {
                    return entryPath
                }
                count++
            }
        }

        return safeEntryName
    }

    fun unzip(zipFile: String, destPath: String): Boolean {

        try {
            val f = File(zipFile)
            val zip = ZipFile(f)
            try {

                val rootFolder = File(destPath)

                // mkdir creates only the last directory level and its result is ignored; the
                // per-entry mkdirs below builds any missing levels.
                rootFolder.mkdir()

                // 展開先ディレクトリの外に出るエントリは展開しない
                val rootPath = rootFolder.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }

                val entries = zip.entries()
                var entry: ZipEntry

                while(entries.hasMoreElements()) {
                    entry = entries.nextElement()
                    val safeEntryName = safeEntryPath(destPath, entry.name)
                    val entryDestination = File(destPath, safeEntryName)
                    // Canonical paths resolve ".." parts and links, so an entry like "../x" lands
                    // outside rootPath and is skipped without error.
                    if (!entryDestination.canonicalPath.startsWith(rootPath)) {
                        continue
                    }

                    // For a directory entry this creates only its parent; the directory itself
                    // appears once a file inside it is written.
                    entryDestination.parentFile.mkdirs()
                    if(!entry.isDirectory) {
                        val bis = BufferedInputStream(zip.getInputStream(entry))
                        try {
                            val buffSize = 4096

                            var data: Int
                            val data2:ByteArray = ByteArray(buffSize)
                            val fos = entryDestination.outputStream()
                            val dest = BufferedOutputStream(fos, buffSize)
                            try {
                                while (true) {
                                    data = bis.read(data2, 0, buffSize)
                                    if (data == -1) {
                                        break
                                    }
                                    dest.write(data2, 0, data)
                                }
                                dest.flush()
                            } finally {
                                dest.close()
                            }
                        } finally {
                            bis.close()
                        }
                    }
                }
            } finally {
                zip.close()
            }
        } catch (e: Exception) {
            // Entries extracted before the failure stay on disk, and the fallback then works on
            // the same destination.
            Log.d("Zip Error", "ERROR: ${e.message}")

            try {
                return ZipUtils2.unzipSilently(zipFile, destPath)
            } catch (e2: Exception) {
                Log.d("Zip4J Error", "ERROR: ${e2.message}")
                return false
            }
        }
        // True means the java.util.zip pass finished; skipped entries do not change the result.
        return true
    }

    //引数は zip に含めたいファイルまたはディレクトリのパスと、出力する zip のパスです。
    @JvmStatic
    fun zipFile(zipFile: String, inPath: String, zipRoot: Boolean?): String? {

        //出力
        val zipFilePath = uniqueOutputPath(inPath)
        // zipFile is the source that is read and archived; inPath, after uniqueOutputPath, is
        // where the archive is written.
        val file = File(zipFile)


        try {
            val fos = FileOutputStream(zipFilePath)
            val zos = ZipOutputStream(BufferedOutputStream(fos))
            try {
                // Level 0 keeps the deflate method but applies no compression.
                zos.setLevel(0)

                val baseLength: Int
                val fileName = file.name
                // For source /data/in, zipRoot true gives base 5, so /data/in/a.txt becomes entry
                // "in/a.txt". False gives base 5 + 2 + 1 = 8 and entry "a.txt". A null zipRoot
                // throws here, and the outer catch returns null.
                baseLength = if (zipRoot!!) {
                    file.parent.length // ZIP にファイル名を付けない：圧縮対象のファイルが存在するディレクトリ名の文字列数を取得
                } else {
                    // The extra 1 is the separator before the input's name, so entries start
                    // inside the input directory.
                    file.parent.length + fileName.length + 1 // ZIP にファイル名を付ける：圧縮対象のファイルが存在するディレクトリ名 + ファイル名の文字列数を取得
                }

                if (!file.isDirectory) {
                    val buffer = ByteArray(4096) // バッファ
                    val fis = FileInputStream(zipFile)
                    val bis = BufferedInputStream(fis, buffer.size)
                    // A single file is stored under its last "/" segment, so baseLength plays no
                    // part for it.
                    val names = zipFile.split("/")
                    val name = if (names.isNotEmpty()) names[names.size-1] else ""
                    val entry = ZipEntry(name)
                    entry.time = file.lastModified() // ZIP に保存するファイルのタイムスタンプを、圧縮対象のファイルに合わせる
                    zos.putNextEntry(entry)
                    while (true) {
                        val size = bis.read(buffer, 0, buffer.size)
                        if (size == -1) {
                            break
                        }
                        zos.write(buffer, 0, size)
                    }
                    bis.close()
                    fis.close()

                } else {
                    addDirectoryToZip(zos, file, baseLength)
                }
                zos.close()
                zos.flush()
            } finally {
                // This close also covers the case where writing throws; closing an already closed
                // stream has no further effect.
                zos.close()
            }
        } catch (e: Exception) {
            // Any failure while writing returns null without running the zip4j check.
            return null
        }

        var isValid = false
        try {
            // The written archive is returned only if zip4j reads it as valid; an exception from
            // the check counts as invalid.
            val zipChecker = ZipArchive(zipFilePath)
            isValid = zipChecker.isValidZipFile
        } catch (e: Exception) {
        }

        return if (isValid) zipFilePath else null
    }

    //引数は zip に含めたいファイルまたはディレクトリのパスと、出力する zip のパスです。
    fun zipFileAndRemoveFlx(zipFile: String, inPath: String, zipRoot: Boolean?): String? {

        //出力
        val zipFilePath = uniqueOutputPath(inPath)
        // Works like zipFile, with the added step of deleting a single .flx source once its
        // archive proves valid.
        val file = File(zipFile)
        var isFlx = false

        try {
            val fos = FileOutputStream(zipFilePath)
            val zos = ZipOutputStream(BufferedOutputStream(fos))
            try {
                zos.setLevel(0)

                val baseLength: Int
                val fileName = file.name
                baseLength = if (zipRoot!!) {
                    file.parent.length // ZIP にファイル名を付けない：圧縮対象のファイルが存在するディレクトリ名の文字列数を取得
                } else {
                    file.parent.length + fileName.length + 1 // ZIP にファイル名を付ける：圧縮対象のファイルが存在するディレクトリ名 + ファイル名の文字列数を取得
                }

                if (!file.isDirectory) {
                    val path = zipFile
                    val fileName = path.substringAfterLast("/")
                    val extension = fileName.substringAfterLast(".")
                    // Only a single-file source can set this flag, so a directory source is never
                    // deleted.
                    isFlx = extension == "flx"
                    val buffer = ByteArray(4096) // バッファ
                    val fis = FileInputStream(zipFile)
                    val bis = BufferedInputStream(fis, buffer.size)
                    val names = zipFile.split("/")
                    val name = if (names.isNotEmpty()) names[names.size-1] else ""
                    val entry = ZipEntry(name)
                    entry.time = file.lastModified() // ZIP に保存するファイルのタイムスタンプを、圧縮対象のファイルに合わせる
                    zos.putNextEntry(entry)
                    while (true) {
                        val size = bis.read(buffer, 0, buffer.size)
                        if (size == -1) {
                            break
                        }
                        zos.write(buffer, 0, size)
                    }
                    bis.close()
                    fis.close()

                } else {
                    addDirectoryToZip(zos, file, baseLength)
                }
                zos.close()
            } finally {
                zos.close()
            }
        } catch (e: Exception) {
            return null
        }

        var isValid = false
        try {
            val zipChecker = ZipArchive(zipFilePath)
            isValid = zipChecker.isValidZipFile
        } catch (e: Exception) {
        }

        // The source is deleted only for a single file with the "flx" extension, after the
        // archive has been written and found valid.
        if (isValid && isFlx) {
            File(zipFile).apply {
                if (isFile) delete()
            }
        }

        return if (isValid) zipFilePath else null
    }

    /**
     * Walks the tree depth-first and writes each regular file as an entry named by its path minus
     * the first baseDepth + 1 characters. I/O errors propagate to the caller.
     */
    @Throws(IOException::class)
    fun addDirectoryToZip(zos: ZipOutputStream, inputFile: File, baseDepth: Int) {
        val files = inputFile.listFiles()
        // A null listing is handled the same way as an empty directory.
        if (files != null && files.isNotEmpty()) {

            files.forEach { file ->
                if (!file.isDirectory) {
                    val buffer = ByteArray(4096) // バッファ
                    val path = file.path
                    // baseDepth characters and the following separator are cut from the path; it
                    // must be shorter than every file path found under the input.
                    val entryName = path.substring(baseDepth + 1)
                    val fis = FileInputStream(path)
                    val bis = BufferedInputStream(fis, buffer.size)
                    val entry = ZipEntry(entryName)
                    entry.time = file.lastModified() // ZIP に保存するファイルのタイムスタンプを、圧縮対象のファイルに合わせる
                    zos.putNextEntry(entry)
                    while (true) {
                        val size = bis.read(buffer, 0, buffer.size)
                        if (size == -1) {
                            break
                        }
                        zos.write(buffer, 0, size)

                    }
                    bis.close()
                    fis.close()
                } else {
                    // Subdirectories keep the same baseDepth, so entry names include every folder
                    // below the base.
                    addDirectoryToZip(zos, file, baseDepth)
                }
            }
        } else {
            // 空のディレクトリは末尾に "/" を付けたエントリとして追加する
            val name = inputFile.absolutePath.substring(baseDepth+1)
            // For example, base 5 and an empty /data/in/empty give the entry "in/empty/".
            zos.putNextEntry(ZipEntry(name + "/"))
            zos.closeEntry()
        }
    }

}
