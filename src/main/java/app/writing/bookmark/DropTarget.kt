package app.writing.bookmark

/** Where a dragged bookmark lands: next to the row at [position], below it when [below] is set. */
class DropTarget(val position: Int, val below: Boolean)
