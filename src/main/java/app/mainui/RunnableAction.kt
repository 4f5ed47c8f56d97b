package app.mainui

class RunnableAction(
    val kind: Int,
    val callback: () -> Unit
) : Runnable {
    /**
     * Kind 0 and every other value behave the same, so kind never changes what runs.
     */
    override fun run() {
        // Either kind (failure handler or page-rotate completion) just runs its callback.
        when (kind) {
            0 -> callback()
            else -> callback()
        }
    }
}
