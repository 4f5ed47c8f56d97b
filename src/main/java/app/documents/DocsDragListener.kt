/*
 * Turns a drag over the documents grid into a hover highlight and, on release, a selection.
 * Location events store the last point on the shared DocsDragHandler and highlight the unchecked
 * cell under the pointer through hoverHolder and lastHoverPosition. They also forward the point to
 * updateDragPosition. The end event uses the stored lastPoint to find a cell, checks it and tells
 * the adapter's listener, then clears the adapter's dragging flag. A null event returns false, and
 * all other events are consumed.
 */
package app.documents

import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.view.DragEvent
import android.view.View
import app.control.ViewMetrics

class DocsDragListener(
    private val controller: DocsDragHandler
) : View.OnDragListener {

    override fun onDrag(view: View, event: DragEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                DragEvent.ACTION_DRAG_LOCATION -> {
                    val currentPoint = PointF(event.x, event.y)
                    // Saved for ACTION_DRAG_ENDED, which finds the drop cell from this point
                    // rather than from its own event.
                    controller.lastPoint = currentPoint

                    val child = controller.recyclerView?.findChildViewUnder(
                        currentPoint.x,
                        currentPoint.y
                    )

                    if (child != null) {
                        val position = controller.recyclerView!!.getChildAdapterPosition(child)
                        // Work happens only when the pointer reaches a different adapter position,
                        // so repeated events over the same cell change nothing.
                        if (position != controller.lastHoverPosition) {
                            val holder = controller.recyclerView!!.getChildViewHolder(child) as DocsGridListItemAdapter.DocumentViewHolder
                            val adapter = controller.adapter

                            // A cell is highlighted only if it is unchecked and no cell holds the
                            // hover. The highlight shrinks the thumbnail shadow to one density
                            // unit, hides the overlay and shows an unselected check icon.
                            if (adapter != null &&
                                !adapter.isChecked(position) &&
                                controller.hoverHolder == null
                            ) {
                                holder.thumbnail?.shadowSize = ViewMetrics.density * 1
                                holder.overlay?.height

                                holder.overlay?.visibility = View.GONE
                                holder.checkIcon?.setSelected(false)
                                holder.checkIcon?.visibility = View.VISIBLE

                                controller.hoverHolder = holder
                                controller.lastHoverPosition = position
                            } else {
                                // 선택 대기 상태를 해제하고 원래 썸네일 상태를 복원한다.
                                if (controller.hoverHolder != null) {
                                    // Moving from a hovered cell onto another cell first clears
                                    // the hover and resets lastHoverPosition to -1. The next
                                    // location event over that cell then counts as a new position
                                    // and can highlight it.
                                    controller.hoverHolder!!.thumbnail?.shadowSize = ViewMetrics.density * 4
                                    controller.hoverHolder!!.overlay?.visibility = View.VISIBLE
                                    controller.hoverHolder?.thumbnail?.shadowColor = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)
                                    controller.hoverHolder = null
                                    controller.lastHoverPosition = -1
                                }
                            }
                        }
                    } else {
                        // Over a gap with no cell, the hovered cell is restored the same way: four
                        // density units of shadow, the overlay shown again and the grey shadow
                        // colour.
                        if (controller.hoverHolder != null) {
                            controller.hoverHolder!!.thumbnail?.shadowSize = ViewMetrics.density * 4
                            controller.hoverHolder!!.overlay?.visibility = View.VISIBLE
                            controller.hoverHolder?.thumbnail?.shadowColor = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)
                            controller.hoverHolder = null
                            controller.lastHoverPosition = -1
                        }
                    }

                    controller.updateDragPosition(
                        PointF(
                            event.x,
                            event.y
                        )
                    )
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    val rect = Rect()
                    // With no stored point, for example when the previous drop cleared it, no cell
                    // is selected and only dragging is reset.
                    if (controller.lastPoint != null) {
                        val point = PointF(
                            controller.lastPoint!!.x,
                            controller.lastPoint!!.y
                        )

                        val child = controller.recyclerView?.findChildViewUnder(
                            point.x,
                            point.y
                        )

                        if (child != null) {
                            val position =
                                controller.recyclerView!!.getChildAdapterPosition(child)
                            // A child with no adapter position, for example one being removed,
                            // ends handling early once dragging is reset.
                            if (position == -1) {
                                controller.adapter?.dragging = false
                                return true
                            }
                            view.getFocusedRect(rect)
                            // The point is shifted by the focus rect's left and top before the
                            // contains test, so a rect at (0, 0) tests the raw point.
                            val offsetPoint = PointF(
                                point.x - rect.left,
                                point.y - rect.top
                            )

                            if (rect.contains(offsetPoint.x.toInt(), offsetPoint.y.toInt())) {
                                val adapter = controller.adapter
                                // Only an unchecked cell is selected, and an already checked one
                                // leaves lastPoint set.
                                if (adapter != null && !adapter.isChecked(position)) {
                                    controller.adapter?.setItemChecked(position, true)

                                    val adapter = controller.adapter
                                    if (adapter != null) {
                                        val items = adapter.items
                                        if (items != null && items.isNotEmpty()) {
                                            val currentList = adapter.items
                                            val item = currentList?.get(position)
                                            if (item != null) {
                                                // A directory is checked and then unchecked at once,
                                                // so a drop leaves only non-directory items checked.
                                                if (item.isDirectory()) {
                                                    adapter.setItemChecked(
                                                        position,
                                                        false
                                                    )
                                                }

                                                // The listener gets the item key and a flag that is
                                                // true only for directories.
                                                val listener = adapter.listener
                                                if (listener != null) {
                                                    val key = item.key
                                                    val checked = item.isDirectory()
                                                    listener.onSelectionChanged(key, checked)
                                                }
                                            }
                                        }
                                    }

                                    // Cleared so that a later end event with no new location
                                    // events selects nothing.
                                    controller.lastPoint = null
                                }
                            }
                        }
                    }
                    // dragging is reset on every end path, the early return above included.
                    controller.adapter?.dragging = false
                }
            }
            return true
        } else {
            return false
        }
    }
}
