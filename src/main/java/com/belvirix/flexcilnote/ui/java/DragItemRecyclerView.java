package com.belvirix.flexcilnote.ui.java;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import dragitem.DragItemOverlay;
import kc.BaseDocTabAdapter;

/**
 * Recycler view whose items can be picked up and reordered by dragging. The hosting layout feeds
 * it the touch stream while {@link #isDragging()} is true; touch coordinates are those of the
 * host, in which this list sits.
 */
public class DragItemRecyclerView extends RecyclerView {

    /**
     * Drag progress. Each event has two spellings in the callers; the recycler calls the first,
     * whose default forwards to the second, so an implementation overrides whichever it uses.
     */
    public interface DragItemListener {
        default void onDragStart(float x, float y, int position) {
            onDragStarted(x, y, position);
        }

        default void onDragStarted(float x, float y, int position) {
        }

        /** Every move of the dragged item. */
        default void onDragPoint(float x, float y, int position) {
            onDragMoved(x, y, position);
        }

        default void onDragMoved(float x, float y, int position) {
        }

        /** The dragged item took a new position in the list. */
        default void onDragMove(float x, float y, int position) {
        }

        /** The finger was lifted; position is where the item ends up. */
        default void onDragEnd(float x, float y, int position) {
            onItemDropped(x, y, position);
            onDragEnded(x, y, position);
        }

        default void onItemDropped(float x, float y, int position) {
        }

        default void onDragEnded(float x, float y, int position) {
        }
    }

    /** Which positions may be picked up and which may be dropped on. */
    public interface DragItemCallback {
        default boolean canDragItem(int position) {
            return canDrag(position);
        }

        default boolean canDrag(int position) {
            return true;
        }

        default boolean canDropItem(int position) {
            return canDrop(position);
        }

        default boolean canDrop(int position) {
            return true;
        }
    }

    private BaseDocTabAdapter<?, ?> dragAdapter;
    private DragItemOverlay dragItem;
    private DragItemListener dragItemListener;
    private DragItemCallback dragItemCallback;

    private boolean dragging;
    private long dragItemId = NO_ID;
    private int dragItemPosition = NO_POSITION;
    private boolean dragEnabled = true;
    private boolean scrollingEnabled = true;
    private boolean disableReorderWhenDragging;
    private boolean canNotDragAboveTopItem;
    private boolean canNotDragBelowBottomItem;

    public DragItemRecyclerView(Context context) {
        super(context);
    }

    public DragItemRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DragItemRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragItemListener(DragItemListener listener) {
        dragItemListener = listener;
    }

    public void setDragItemCallback(DragItemCallback callback) {
        dragItemCallback = callback;
    }

    public void setDragItem(DragItemOverlay item) {
        dragItem = item;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        dragAdapter = adapter instanceof BaseDocTabAdapter ? (BaseDocTabAdapter<?, ?>) adapter : null;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean canStartDrag() {
        return isDragEnabled();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDisableReorderWhenDragging(boolean disable) {
        disableReorderWhenDragging = disable;
    }

    public void setCanNotDragAboveTopItem(boolean can) {
        canNotDragAboveTopItem = can;
    }

    public void setCanNotDragBelowBottomItem(boolean can) {
        canNotDragBelowBottomItem = can;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    /** Adapter position of the item being dragged, or -1 with no drag. */
    public int getDragItemPostion() {
        return dragging ? dragItemPosition : NO_POSITION;
    }

    /**
     * Picks up the item {@code itemView} with id {@code itemId}, the finger being at (x, y) in the
     * host's coordinates. With {@code freeDrag} the floating copy may leave the list's bounds (pen
     * and tool buttons are dragged onto the page); otherwise it stays inside the list.
     */
    public boolean startDrag(View itemView, long itemId, float x, float y, boolean freeDrag) {
        if (dragging || !dragEnabled || dragAdapter == null) {
            return false;
        }
        int position = dragAdapter.getPositionForItemId(itemId);
        if (position == NO_POSITION) {
            return false;
        }
        if (dragItemCallback != null && !dragItemCallback.canDragItem(position)) {
            return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        dragging = true;
        dragItemId = itemId;
        dragItemPosition = position;
        if (dragItem != null) {
            dragItem.startDrag(itemView, x, y, freeDrag ? null : this);
        }
        dragAdapter.setDragItemId(itemId);
        dragAdapter.notifyDataSetChanged();
        if (dragItemListener != null) {
            dragItemListener.onDragStart(x, y, position);
        }
        invalidate();
        return true;
    }

    public boolean startItemDrag(View itemView, long itemId, float x, float y, boolean freeDrag) {
        return startDrag(itemView, itemId, x, y, freeDrag);
    }

    public boolean startDragAt(View itemView, long itemId, float x, float y, boolean freeDrag) {
        return startDrag(itemView, itemId, x, y, freeDrag);
    }

    /** Moves the dragged item to the finger and reorders the list under it. */
    public void onDragging(float x, float y) {
        if (!dragging) {
            return;
        }
        if (dragItem != null) {
            dragItem.setPosition(x, y);
        }
        if (dragItemListener != null) {
            dragItemListener.onDragPoint(x, y, dragItemPosition);
        }
        if (!scrollingEnabled || disableReorderWhenDragging || dragAdapter == null) {
            return;
        }
        View under = findChildViewUnder(x - getLeft(), y - getTop());
        if (under == null) {
            return;
        }
        int newPosition = getChildAdapterPosition(under);
        if (newPosition == NO_POSITION || newPosition == dragItemPosition) {
            return;
        }
        if (canNotDragAboveTopItem && newPosition == 0) {
            return;
        }
        if (canNotDragBelowBottomItem && newPosition == dragAdapter.getItemCount() - 1) {
            return;
        }
        if (dragItemCallback != null && !dragItemCallback.canDropItem(newPosition)) {
            return;
        }
        if (dragAdapter.changeItemPosition(dragItemPosition, newPosition)) {
            dragItemPosition = newPosition;
            if (dragItemListener != null) {
                dragItemListener.onDragMove(x, y, newPosition);
            }
        }
    }

    public void moveDrag(float x, float y) {
        onDragging(x, y);
    }

    /** Drops the dragged item where it stands and shows it in the list again. */
    public void onDragEnded(float x, float y) {
        if (!dragging) {
            return;
        }
        dragging = false;
        int position = dragItemPosition;
        dragItemId = NO_ID;
        if (dragItem != null) {
            dragItem.endDrag();
        }
        if (dragAdapter != null) {
            dragAdapter.setDragItemId(NO_ID);
            dragAdapter.notifyDataSetChanged();
        }
        if (dragItemListener != null) {
            dragItemListener.onDragEnd(x, y, position);
        }
        dragItemPosition = NO_POSITION;
        invalidate();
    }

    public void endDrag(float x, float y) {
        onDragEnded(x, y);
    }

    /**
     * Ends a drag that the host finished itself (a document tab dropped on the page area, or its
     * ghost image animated back): the item shows in the list again and no drag-end callback is sent.
     */
    public void clearDragState() {
        dragging = false;
        dragItemId = NO_ID;
        dragItemPosition = NO_POSITION;
        if (dragItem != null) {
            dragItem.endDrag();
        }
        if (dragAdapter != null) {
            dragAdapter.setDragItemId(NO_ID);
            dragAdapter.notifyDataSetChanged();
        }
        invalidate();
    }

    /** The name the tab bar's drop animation uses for {@link #clearDragState()}. */
    public void resetDragItem() {
        clearDragState();
    }
}
