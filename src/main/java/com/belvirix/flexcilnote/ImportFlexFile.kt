/*
 * Copies a file into the media store as application/flex, and ImportResultListener handles the
 * result.
 */
package com.belvirix.flexcilnote

import app.control.RemoteFetcher

suspend fun MainActivity.importFlexFile(filePath: String, fileName: String) {
    val remoteFetcher = RemoteFetcher(this)
    remoteFetcher.copyToMediaStore(filePath, fileName, "application/flex", ImportResultListener(this))
}
