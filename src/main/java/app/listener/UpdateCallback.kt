package app.listener

/** Told when a list's selection changed, so the owner can refresh what depends on it. */
interface UpdateCallback {
    fun onUpdate()
}
