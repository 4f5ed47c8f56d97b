package app.dmc

import gk.c_2

internal data class DMCMyCourseListResponse(val categories: List<Category>) {

  data class Category(
    @c_2("language") var language: String,
    @c_2("courses") var courses: List<Course>,
  ) {
    data class Course(
      @c_2("title") var title: String,
      @c_2("language") var language: String,
      @c_2("course_id") var courseId: Int,
      @c_2("pdf_files") var pdfFiles: List<PDFFile>,
      @c_2("thumbnail") var thumbnail: String,
      @c_2("lesson") var lesson: List<Any>,
    ) {
      data class PDFFile(
        @c_2("file") var url: String?,
        @c_2("password") var password: String?,
        @c_2("name") var name: String?,
      )

      /**
       * This field has no c_2 key and is local state. It stays null until a download is tracked.
       */
      var downloadState: DownloadState? = null

      class DownloadState {
        /**
         * -1 means the size is not known yet.
         */
        var downloadedBytes: Int = -1
        var totalBytes: Int = -1
        var status: DownloadStatus = DownloadStatus.NONE
      }

      /**
       * value is an explicit code, so reordering the entries does not change it.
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
