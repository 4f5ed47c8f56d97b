/*
 * Keeps a Gson-serialized list of when each new content item was shown, and answers whether a
 * given item was shown within the last twelve days.
 */
package app.premium

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NewContentTracker {

    @Expose
    @SerializedName("newContentList")
    private val newContentList: MutableList<NewContentRecord> = mutableListOf()

    class NewContentRecord(
        @Expose
        @SerializedName("contentId")
        val newContentId: String = "",

        @Expose
        @SerializedName("showedTime")
        val showedTime: Long = 0L
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NewContentRecord) return false
            if (newContentId != other.newContentId) return false
            if (showedTime != other.showedTime) return false

            return true
        }

        override fun hashCode(): Int {
            var result = newContentId.hashCode()
            result = 31 * result + showedTime.hashCode()
            return result
        }

        override fun toString(): String {
            return "PremiumNewContent(newContentId=$newContentId, showedTime=$showedTime)"
        }
    }

    /**
     * Check if this content has been shown recently (within 12 days).
     * @param contentId The content ID to check
     * @return true if the content was shown within the last 12 days, false otherwise
     */
    fun isShownRecently(contentId: String): Boolean {
        // Every record with a matching id is checked, so one stale duplicate does not hide a
        // recent one.
        for (record in newContentList) {
            if (record.newContentId == contentId) {
                // A showedTime of zero or less, which is the default, counts as never shown.
                if (record.showedTime <= 0) {
                    continue
                }
                // showedTime is compared against epoch milliseconds, and 1036800 seconds is 12
                // days, so an item shown 11 days ago returns true and one shown 13 days ago does
                // not.
                if (System.currentTimeMillis() - record.showedTime <= 1036800 * 1000L) {
                    return true
                }
            }
        }
        return false
    }
}
