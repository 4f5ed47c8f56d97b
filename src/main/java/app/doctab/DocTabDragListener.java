/*
 * Forwards drag events from a DragItemRecyclerView to the tab drag callback of a
 * DocTabListViewLayout. onDragStarted records the start index, and the moved and dropped events
 * pair it with the current index, so a drag must start before those reports carry a real origin.
 * The callback is fetched from the layout on every event, and a null callback just skips that
 * report.
 */
package app.doctab;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView;
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout;

public final class DocTabDragListener implements DragItemRecyclerView.DragItemListener {
    public final DocTabListViewLayout layout;
    /**
     * Index the drag began at. It keeps its last value, 0 before any drag, until the next start
     * overwrites it.
     */
    public int startPosition;

    public DocTabDragListener(DocTabListViewLayout docTabListViewLayout) {
        this.layout = docTabListViewLayout;
    }

    @Override
    public final void onItemDropped(float x, float y, int pos) {
        DocTabDragCallback docTabDragCallback = this.layout.getTabDragCallback();
        if (docTabDragCallback != null) {
            // For example, a tab dragged from index 2 and dropped at 0 reports onTabMoved(2, 0).
            docTabDragCallback.onTabMoved(this.startPosition, pos);
        }
    }

    @Override
    public final void onDragStarted(float x, float y, int pos) {
        // Stops the parent from intercepting the rest of the touch gesture, so the parent can't
        // take the drag over as its own scroll.
        this.layout.getParent().requestDisallowInterceptTouchEvent(true);
        this.startPosition = pos;
        RecyclerView recyclerView = this.layout.getRecyclerView();
        if (recyclerView != null) {
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        DocTabDragCallback docTabDragCallback = this.layout.getTabDragCallback();
        if (docTabDragCallback != null) {
            docTabDragCallback.onTabDragStarted();
        }
    }

    @Override
    public final void onDragMoved(float x, float y, int pos) {
        DocTabDragCallback docTabDragCallback = this.layout.getTabDragCallback();
        if (docTabDragCallback != null) {
            docTabDragCallback.onTabDragMoved(x, y, this.startPosition, pos);
        }
    }

    @Override
    public final void onDragEnded(float x, float y, int pos) {
        DocTabDragCallback docTabDragCallback = this.layout.getTabDragCallback();
        if (docTabDragCallback != null) {
            docTabDragCallback.onTabDragEnded();
        }
    }
}
