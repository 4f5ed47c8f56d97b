package stylus

/**
 * Shared state of the stylus side button: while it is held during a pen stroke the pen erases.
 */
object StylusPenState {
    /** Whether the side button switches the pen to the eraser; no setting in the app turns it off. */
    @JvmField
    var enabled: Boolean = true

    /** Time of the last pen down, so a short button hold is not taken as an eraser gesture. */
    @JvmField
    var lastTimeMillis: Long = 0L
}
