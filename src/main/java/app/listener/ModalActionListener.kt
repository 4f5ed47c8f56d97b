package app.listener

/** Asked by the settings panel to open the education content screen. */
interface ModalActionListener {
    fun onEducationOpened()
}
