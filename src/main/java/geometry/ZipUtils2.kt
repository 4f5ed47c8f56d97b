/*
 * Extracts zip archives with zip4j in three ways. unzip throws on bad arguments, reports other
 * failures and progress through a StreamSink, and calls finish only on success. unzipSafely wraps
 * it and turns any throwable into one generic message. unzipSilently reports nothing and answers
 * with a Boolean.
 */
package geometry

import androidx.activity.ActivityUtils
import java.io.File
import java.io.IOException
import net.lingala.zip4j.ZipFile as ZipChecker
import net.lingala.zip4j.progress.ProgressMonitor.Result as ZipTaskResult
import net.lingala.zip4j.progress.ProgressMonitor.State as ZipTaskState

internal object ZipUtils2 {

  @Throws(IOException::class, InterruptedException::class)
  fun unzip(
    filePath: String,
    destPath: String,
    password: String?,
    listener: StreamSink
  ) {
    // require throws IllegalArgumentException and check throws IllegalStateException, so bad input
    // reaches the caller as an exception rather than through the listener.
    require(filePath.isNotEmpty()) {
      "filePath is empty."
    }
    require(destPath.isNotEmpty()) {
      "destPath is empty."
    }
    check(ActivityUtils.fileExists(filePath)) {
      "targetFile don't exist."
    }
    // The directory is created only when missing; an existing path is used as it is.
    val destFile = File(destPath)
    if (!destFile.exists()) {
      if (!destFile.mkdirs()) {
        listener.writeText("failed to create a destFile.")
        return
      }
      check(!destFile.isFile) {
        "destFile must be created as a directory."
      }
    }
    val checker = ZipChecker(filePath)
    if (!checker.isValidZipFile) {
      listener.writeText("invalid zip file.")
      return
    }
    // An encrypted archive with a null password throws, while an unencrypted archive ignores the
    // password.
    if (checker.isEncrypted) {
      requireNotNull(password) {
        "password is null."
      }
      checker.setPassword(password.toCharArray())
    }
    checker.extractAll(destPath)
    // While the monitor is not READY, polls every 100 ms and passes percentDone to the listener.
    // An interrupt during the sleep propagates as InterruptedException.
    while (checker.progressMonitor.state != ZipTaskState.READY) {
      listener.onProgress(checker.progressMonitor.percentDone)
      Thread.sleep(100L)
    }
    val task = checker.progressMonitor
    // Only SUCCESS calls finish; ERROR and CANCELLED send a message, and any other result sends
    // nothing.
    when (task.result) {
      ZipTaskResult.SUCCESS -> {
        listener.finish()
      }
      ZipTaskResult.ERROR -> {
        listener.writeText(
          "Error occurred while decompressing. " + task.exception.message
        )
      }
      ZipTaskResult.CANCELLED -> {
        listener.writeText("Task cancelled while decompressing.")
      }
      else -> {}
    }
  }

  fun unzipSafely(
    filePath: String,
    destPath: String,
    password: String?,
    listener: StreamSink
  ) {
    try {
      unzip(
        filePath,
        destPath,
        password,
        object : StreamSink {
          override fun writeText(
            errorMessage: String
          ) = listener.writeText(errorMessage)

          override fun finish() = listener.finish()

          override fun onProgress(progress: Int) = listener.onProgress(progress)
        }
      )
    } catch (throwable: Throwable) {
      listener.writeText("Unknown error occurred while decompressing")
    }
  }

  /**
   * Turns unzip's checks into false returns, and also returns false for encrypted archives.
   */
  fun unzipSilently(
    filePath: String,
    destPath: String,
  ): Boolean {
    if (filePath.isEmpty()) {
      return false
    }
    if (destPath.isEmpty()) {
      return false
    }
    if (!ActivityUtils.fileExists(filePath)) {
      return false
    }
    val destFile = File(destPath)
    if (!destFile.exists()) {
      if (!destFile.mkdirs()) {
        return false
      }
      if (destFile.isFile) {
        return false
      }
    }
    val checker = ZipChecker(filePath)
    if (!checker.isValidZipFile) {
      return false
    }
    if (checker.isEncrypted) {
      return false
    }
    try {
      // Extracts only the entries whose target path does not exist yet. Files already present are
      // kept, and a repeated call skips them.
      checker.fileHeaders.filter { !File(destPath, it.fileName).exists() }
        .forEach { checker.extractFile(it, destPath) }
    } catch (e: IOException) {
      return false
    }
    // The result is whether the archive still counts as a valid zip after extraction.
    return checker.isValidZipFile
  }
}
