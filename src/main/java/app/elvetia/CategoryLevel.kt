package app.elvetia

/** A category's level in the digital-contents tree (major, middle, minor). */
typealias CategoryLevel = VersionPart
