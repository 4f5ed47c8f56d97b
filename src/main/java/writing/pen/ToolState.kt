/*
 * Holds process-wide tool selection state as private fields behind getters and setters. It covers
 * the active pen index, the current and previous tool type, the remembered ball pen and
 * highlighter indices, the line style, and the pending-action and gesture flags. PenManager writes
 * it on each selection and reads it to restore a tool or build pen styles.
 */
package writing.pen

import app.drawing.model.LineStyle

object ToolState {
    @JvmStatic
    private var activeIndex: Int = 0

    @JvmStatic
    private var currentMode: ToolType = ToolType.Pen

    @JvmStatic
    @get:JvmName("previousModeValue")
    var previousMode: ToolType = ToolType.Pen
        private set

    @JvmStatic
    private var ballPenIndex: Int = 0

    @JvmStatic
    private var highlighterIndex: Int = 0

    @JvmStatic
    private var lineStyle: Int = LineStyle.LINE.value

    public fun getActiveIndex(): Int {
        return activeIndex
    }

    /**
     * Stores any value. Readers such as PenManager.selectPen check the range when they use it.
     */
    public fun setActiveIndex(index: Int) {
        activeIndex = index
    }

    public fun getMode(): ToolType {
        return currentMode
    }

    public fun getPreviousMode(): ToolType {
        return previousMode
    }

    /**
     * The only writer of previousMode. The outgoing type becomes previous, so calling it twice
     * with Pen leaves both current and previous as Pen.
     */
    public fun setMode(mode: ToolType) {
        previousMode = currentMode
        currentMode = mode
    }

    public fun getBallPenIndex(): Int {
        return ballPenIndex
    }

    public fun setBallPenIndex(ballPen: Int) {
        ballPenIndex = ballPen
    }

    public fun getHighlighterIndex(): Int {
        return highlighterIndex
    }

    public fun setHighlighterIndex(hl: Int) {
        highlighterIndex = hl
    }

    public fun getLineStyle(): Int {
        return lineStyle
    }

    public fun setLineStyle(ls: Int) {
        lineStyle = ls
    }

    public enum class ToolType {
        Pen, Eraser, TextBox, Image, Laso, Laser, Sticker, StickyNote, ShapeTool
    }

    /** A tool action waiting for the next touch-up to trigger it (set by [setPendingAction]). */
    @JvmStatic
    private var pendingAction = false

    @JvmStatic
    private var gestureDisabled = false

    public fun isPendingAction(): Boolean = pendingAction

    public fun setPendingAction(pending: Boolean) {
        pendingAction = pending
    }

    /**
     * Has the same effect as setPendingAction(false).
     */
    public fun clearPendingAction() {
        pendingAction = false
    }

    /** Whether finished strokes skip gesture recognition. */
    public fun isGestureDisabled(): Boolean = gestureDisabled

    public fun setGestureDisabled(disabled: Boolean) {
        gestureDisabled = disabled
    }
}
