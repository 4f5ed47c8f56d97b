package errors

/** A page that could not be rendered, with its index. */
class ExceptionInfo(val pageIndex: Int, cause: Throwable?) : Exception(cause)
