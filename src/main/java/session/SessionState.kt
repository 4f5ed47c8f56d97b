package session

/** The document the screen has open, by key; null on the screen means none. */
class SessionState(val docKey: String)
