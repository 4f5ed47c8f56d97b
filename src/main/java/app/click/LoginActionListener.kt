package app.click

/** Listener a host may hand to the course-site login panel. */
interface LoginActionListener {
    /** The login succeeded and the panel has slid out; the host shows what comes after it. */
    fun onLoggedIn()
}
