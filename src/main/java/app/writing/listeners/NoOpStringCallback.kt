package app.writing.listeners

import app.callbacks.StringCallback

/** Text result of the add-object popup that the editor does not use. */
object NoOpStringCallback : StringCallback {
    override fun onResult(value: String) {
    }

    /** The instance, for callers that name it as a Java singleton. */
    val INSTANCE: NoOpStringCallback get() = this
}
