package app.click

/** Listener a host may hand to the course-site login panel. */
interface LoginActionListener
