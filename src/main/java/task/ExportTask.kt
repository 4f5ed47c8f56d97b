package task

/** Export of document pages into a PDF (see AppStartupHelper.exportDocument). */
object ExportTask {

    /** Hears how a page export goes; the exporter polls [isCancelled] after each page. */
    interface ProcessingListener {
        fun onStart(taskName: String)

        fun onProgress(current: Int, max: Int)

        fun isCancelled(): Boolean

        /** The export stopped after [isCancelled]; [onEnd] does not follow. */
        fun onCancel()

        /** Every selected page was written; the caller saves the document now. */
        fun onEnd()
    }
}
