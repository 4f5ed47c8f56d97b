package app.pdf.settings

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What the search across documents looks in: the PDF text, the annotations (text boxes), or both. */
class SearchPreferences {
    @Expose
    @SerializedName("searchingText")
    var searchingText = true
        private set

    @Expose
    @SerializedName("searchingAnno")
    var searchingAnno = true
        private set

    /** Each change is written to the search config file straight away. */
    fun setSearchingText(enabled: Boolean) {
        searchingText = enabled
        AppConfig.saveSettings()
    }

    fun setSearchingAnno(enabled: Boolean) {
        searchingAnno = enabled
        AppConfig.saveSettings()
    }

    fun isTextEnabled(): Boolean = searchingText
    fun isAnnotationEnabled(): Boolean = searchingAnno
}
