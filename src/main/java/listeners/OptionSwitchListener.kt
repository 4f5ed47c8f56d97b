package listeners

/** The settings page's viewer switches (ids 12–18) are cases of the one switch listener. */
typealias OptionSwitchListener = app.listeners.ViewerSwitchListener
