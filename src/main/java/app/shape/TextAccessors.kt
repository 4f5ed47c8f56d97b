package app.shape

import app.drawing2.Paragraph
import app.gesture.SelectionFlags

// A PDF text span's style, as the page layout reader fills it in: font name, face name, bold,
// italic and fill colour.

val SelectionFlags.title: String get() = primaryText

val SelectionFlags.text: String get() = secondaryText

/** Bold. */
val SelectionFlags.visible: Boolean get() = primaryFlag

/** Italic. */
val SelectionFlags.locked: Boolean get() = secondaryFlag

/** The fill colour; 0 for none. */
val SelectionFlags.mode: Int get() = value

val Paragraph.text: String get() = getText()
