package selection

/**
 * Receives the range a drag selection covers as it grows and shrinks over a list.
 */
interface DragSelectListener {
    /** The drag selection began on the item at [start]. */
    fun onSelectionStarted(start: Int)

    /** The items from [start] to [end] (both included) became selected or unselected. */
    fun onSelectChange(start: Int, end: Int, isSelected: Boolean)

    /** The finger was lifted or the selection reset. */
    fun onSelectionFinished()
}
