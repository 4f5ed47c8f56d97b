package geometry

/**
 * Slack, in page units, when an underline stroke of the gesture pen is matched to the text it
 * underlines: blocks and lines are grown by the margins, and a word's underline zone reaches
 * underlineMarginX past each end of the word.
 */
object HitTestConfig {
    @JvmField
    var marginX: Float = 10f

    @JvmField
    var marginY: Float = 20f

    @JvmField
    var underlineMarginX: Float = 5f
}
