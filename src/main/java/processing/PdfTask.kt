package processing

/** A PDF processing run, as a processor callback sees it. */
class PdfTask {
    /** Where the run stands. */
    enum class Status { STARTED, RUNNING, FINISHED, CANCELLED }
}
