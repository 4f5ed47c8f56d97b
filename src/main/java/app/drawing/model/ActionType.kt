package app.drawing.model

/**
 * What a hyperlink annotation does; value is saved under "actionType". The numbers follow the
 * PDF action kinds the links are read from (pdfium: GoTo 1, URI 3, Launch 4).
 */
enum class ActionType(val value: Int) {
    none(0),
    goto(1),
    url(3),
    launch(4);

    companion object {
        /** Some callers spell the page jump as in Java, where goto is reserved. */
        val goto_: ActionType get() = goto
    }
}
