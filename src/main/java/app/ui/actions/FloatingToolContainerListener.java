/*
 * Keeps a floating tool container's button lists in step with pen tool events. Each callback reads
 * the container's toolListView or penButtonListView field and skips any that is null. It then
 * refreshes adapter data, item selection or scroll position. Pen size and dash type changes also
 * recompute the pen tool width and scroll the pen list toward the changed index.
 */
package app.ui.actions;

import androidx.recyclerview.widget.RecyclerView;

import app.drawing3.PenToolAdapter;

import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer;
import com.belvirix.flexcilnote.writingView.toolbar.pentool.FloatingPenButtonListView;
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView;
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView;

import writing.pen.PenToolListener;

public final class FloatingToolContainerListener implements PenToolListener {
    /**
     * The container is shared, not owned, and its list fields are read fresh on every callback.
     */
    public final FloatingToolContainer container;

    public FloatingToolContainerListener(FloatingToolContainer floatingToolContainer) {
        this.container = floatingToolContainer;
    }

    /**
     * Item state is reset before the adapter is refreshed, so the redrawn list shows the cleared
     * state. The field is reread between the two calls.
     */
    @Override
    public final void onClear() {
        ToolButtonListView toolButtonListView = this.container.toolListView;
        if (toolButtonListView != null) {
            toolButtonListView.resetItemState();
        }
        ToolButtonListView toolButtonListView2 = this.container.toolListView;
        if (toolButtonListView2 != null) {
            toolButtonListView2.refreshAdapter();
        }
    }

    /**
     * The data is refreshed and the width recomputed before scrolling, so the scroll targets the
     * updated list. The whole index is used here, unlike onPenSizeChanged, which scrolls one item
     * earlier.
     */
    @Override
    public final void onDashTypeChanged(int index) {
        FloatingToolContainer floatingToolContainer = this.container;
        FloatingPenButtonListView floatingPenButtonListView = floatingToolContainer.penButtonListView;
        if (floatingPenButtonListView != null) {
            floatingPenButtonListView.refreshAdapterData();
        }
        floatingToolContainer.updatePenToolWidth(false);
        PenButtonListView penButtonListView = floatingToolContainer.penButtonListView;
        if (penButtonListView != null) {
            RecyclerView itemRecyclerView = penButtonListView.getItemRecyclerView();
            if (itemRecyclerView != null) {
                itemRecyclerView.smoothScrollToPosition(index);
            }
        }
    }

    /**
     * Invalidates the adapter, then refreshes its data. Both calls go to whatever list
     * penButtonListView holds at each read.
     */
    @Override
    public final void onDismiss() {
        FloatingToolContainer floatingToolContainer = this.container;
        PenButtonListView penButtonListView = floatingToolContainer.penButtonListView;
        if (penButtonListView != null) {
            penButtonListView.invalidateAdapter();
        }
        FloatingPenButtonListView floatingPenButtonListView = floatingToolContainer.penButtonListView;
        if (floatingPenButtonListView != null) {
            floatingPenButtonListView.refreshAdapterData();
        }
    }

    /**
     * Refreshes the pen list and recomputes the width, like onDashTypeChanged.
     */
    @Override
    public final void onPenSizeChanged(int index) {
        FloatingToolContainer floatingToolContainer = this.container;
        FloatingPenButtonListView floatingPenButtonListView = floatingToolContainer.penButtonListView;
        if (floatingPenButtonListView != null) {
            floatingPenButtonListView.refreshAdapterData();
        }
        floatingToolContainer.updatePenToolWidth(false);
        PenButtonListView penButtonListView = floatingToolContainer.penButtonListView;
        if (penButtonListView != null) {
            // Scrolls one item before the changed one, clamped at zero: index 3 scrolls to 2,
            // while index 0 or 1 scrolls to 0, so a negative position is never passed.
            int max = Math.max(0, index - 1);
            RecyclerView itemRecyclerView = penButtonListView.getItemRecyclerView();
            if (itemRecyclerView != null) {
                itemRecyclerView.smoothScrollToPosition(max);
            }
        }
    }

    /**
     * Updates selection offsets in the pen adapter and selection in the tool list, both with true.
     * updateMoreButton runs last and runs even when both lists are null.
     */
    @Override
    public final void onRedo() {
        FloatingToolContainer floatingToolContainer = this.container;
        PenButtonListView penButtonListView = floatingToolContainer.penButtonListView;
        if (penButtonListView != null) {
            PenToolAdapter penToolAdapter = penButtonListView.itemListAdapter;
            if (penToolAdapter != null) {
                penToolAdapter.updateSelectionOffsets(true);
            }
        }
        ToolButtonListView toolButtonListView = floatingToolContainer.toolListView;
        if (toolButtonListView != null) {
            toolButtonListView.updateItemSelection(true);
        }
        floatingToolContainer.updateMoreButton();
    }

    /**
     * Only the pen list's data is refreshed. Width and scroll position are left unchanged.
     */
    @Override
    public final void onStrokeModeChanged(int index) {
        FloatingPenButtonListView floatingPenButtonListView = this.container.penButtonListView;
        if (floatingPenButtonListView != null) {
            floatingPenButtonListView.refreshAdapterData();
        }
    }

    /**
     * Only the tool list's selection is updated. Unlike onRedo, the pen adapter and the more
     * button are left untouched.
     */
    @Override
    public final void onUndo() {
        ToolButtonListView toolButtonListView = this.container.toolListView;
        if (toolButtonListView != null) {
            toolButtonListView.updateItemSelection(true);
        }
    }
}
