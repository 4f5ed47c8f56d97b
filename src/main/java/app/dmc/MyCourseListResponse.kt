/*
 * Gson model of the course list, grouped into categories by language, each holding courses with
 * titles, thumbnails, PDF files and lessons. Each course also carries local download tracking
 * state that is not read from JSON.
 */
package app.dmc

import com.google.gson.annotations.SerializedName


data class MyCourseListResponse(val categories: List<Category>) {

  data class Category(
    @SerializedName("language") var language: String,
    @SerializedName("courses") var courses: List<Course>,
  ) {
    data class Course(
      @SerializedName("title") var title: String,
      @SerializedName("language") var language: String,
      @SerializedName("course_id") var courseId: Int,
      @SerializedName("pdf_files") var pdfFiles: List<PDFFile>,
      @SerializedName("thumbnail") var thumbnail: String,
      @SerializedName("lesson") var lesson: List<Any>,
    ) {
      /**
       * Every field is nullable, so an entry lacking a key reads as null.
       */
      data class PDFFile(
        @SerializedName("file") var url: String?,
        @SerializedName("password") var password: String?,
        @SerializedName("name") var name: String?,
      )

      /**
       * This field has no SerializedName key and is local state. It stays null until a download is tracked.
       */
      var downloadState: DownloadState? = null

      class DownloadState {
        /**
         * Both byte counts start at -1, meaning not yet known.
         */
        var downloadedBytes: Int = -1
        var totalBytes: Int = -1
        var status: DownloadStatus = DownloadStatus.NONE
      }

      /**
       * Each status carries an Int value, running 0 to 3 in declaration order.
       */
      enum class DownloadStatus(val value: Int) {
        NONE(0),
        QUEUED(1),
        DOWNLOADING(2),
        COMPLETED(3),
        ;

        companion object
      }
    }
  }
}
