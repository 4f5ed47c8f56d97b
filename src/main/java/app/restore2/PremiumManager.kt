package app.restore2

import android.content.Context
import app.download3.DownloadHelper
import app.premium2.PremiumDownloadContents

class PremiumManager(private val context: Context) {

    /**
     * Created on first use only, and bound to the context given to the constructor.
     */
    private val premiumStore by lazy {
        DownloadHelper.create(context)
    }

    /**
     * accessToken defaults to empty; filePath and premiumData must be supplied.
     */
    data class PremiumExtractData(
        val accessToken: String = "",
        val filePath: String,
        val premiumData: PremiumDownloadContents
    ) {
        /** The content's details (name, password, copyright) as the importer reads them. */
        val detail: PremiumDownloadContents get() = premiumData
    }
}
