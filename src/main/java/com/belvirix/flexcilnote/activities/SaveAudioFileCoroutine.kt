/*
 * Copies a local audio file into the media store under the given name with the audio/m4a type,
 * reporting the result through an AudioSaveCallback bound to the same activity.
 */
package com.belvirix.flexcilnote.activities

import app.control.RemoteFetcher

class SaveAudioFileCoroutine(
    private val activity: WritingViewActivity,
    private val filePath: String,
    private val fileName: String
) {
    suspend fun run() {
        val remoteFetcher = RemoteFetcher(activity)
        val downloadCallback = AudioSaveCallback(activity)
        remoteFetcher.copyToMediaStore(
            filePath,
            fileName,
            "audio/m4a",
            downloadCallback
        )
    }
}
