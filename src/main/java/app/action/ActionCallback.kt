package app.action

/** A one-shot action the writing view runs for a side-menu request. */
interface ActionCallback {
    fun onAction()
}
