package kc;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter of a drag list ({@code DragItemRecyclerView}): holds the items, hides the one being
 * dragged, moves items when the drag passes over others, and lets its holders start a drag.
 *
 * @param <T>  item type
 * @param <VH> holder type
 */
public abstract class BaseDocTabAdapter<T, VH extends BaseDocTabAdapter.ItemViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Starts a drag for a holder. The callers spell its methods two ways; a holder calls
     * {@link #startDrag} and {@link #canDrag}, whose defaults forward to the other spelling.
     */
    public interface DragCallback {
        default boolean startDrag(View itemView, long itemId) {
            return onDragStart(itemView, itemId);
        }

        default boolean onDragStart(View itemView, long itemId) {
            return false;
        }

        default boolean canDrag() {
            return !isDragging();
        }

        default boolean isDragging() {
            return false;
        }
    }

    /** The doc-tab list's name for the same callback. */
    public interface DragListener extends DragCallback {
    }

    public List<T> mItemList = new ArrayList<>();
    private long dragItemId = RecyclerView.NO_ID;
    private DragCallback dragCallback;

    protected BaseDocTabAdapter() {
        setHasStableIds(true);
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
    }

    public List<T> getItems() {
        return mItemList;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public DragCallback getDragListener() {
        return dragCallback;
    }

    public void setDragListener(DragCallback callback) {
        dragCallback = callback;
    }

    public DragCallback getItemListener() {
        return dragCallback;
    }

    public void setItemListener(DragCallback callback) {
        dragCallback = callback;
    }

    public long getDragItemId() {
        return dragItemId;
    }

    /** The item with this id is hidden in the list while its floating copy is dragged. */
    public void setDragItemId(long id) {
        dragItemId = id;
    }

    public int getPositionForItemId(long id) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Moves an item of the list; positions past the list (extra buttons) are not moved. */
    public boolean changeItemPosition(int fromPos, int toPos) {
        if (mItemList == null || fromPos < 0 || toPos < 0 || fromPos >= mItemList.size() || toPos >= mItemList.size()) {
            return false;
        }
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) {
                Collections.swap(mItemList, i, i + 1);
            }
        } else {
            for (int i = fromPos; i > toPos; i--) {
                Collections.swap(mItemList, i, i - 1);
            }
        }
        notifyItemMoved(fromPos, toPos);
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        long itemId = getItemId(position);
        holder.itemId = itemId;
        holder.itemView.setVisibility(dragItemId == itemId && itemId != RecyclerView.NO_ID ? View.INVISIBLE : View.VISIBLE);
        holder.dragCallback = dragCallback;
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        holder.dragCallback = null;
    }

    /**
     * Holder whose grab view ({@code handleResId} inside the item) starts a drag: on long press
     * with {@code dragOnLongPress}, else on touch down. Clicks and long clicks go to
     * {@link #onItemClicked}/{@link #onItemLongClicked}, whose defaults forward to the shorter names.
     */
    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View grabView;
        public long itemId = RecyclerView.NO_ID;
        public DragCallback dragCallback;

        public ItemViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            grabView = handle != null ? handle : itemView;

            if (dragOnLongPress) {
                grabView.setOnLongClickListener(v -> {
                    if (dragCallback != null && dragCallback.canDrag() && dragCallback.startDrag(itemView, itemId)) {
                        return true;
                    }
                    return itemView == grabView && onItemLongClicked(v);
                });
            } else {
                grabView.setOnTouchListener((v, event) -> {
                    if (dragCallback == null || !dragCallback.canDrag()) {
                        return false;
                    }
                    return event.getAction() == MotionEvent.ACTION_DOWN && dragCallback.startDrag(itemView, itemId);
                });
            }

            itemView.setOnClickListener(this::onItemClicked);
            if (itemView != grabView) {
                itemView.setOnLongClickListener(this::onItemLongClicked);
            }
        }

        public void onItemClicked(View view) {
            onItemClick(view);
        }

        public void onItemClick(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return onItemLongClick(view);
        }

        public boolean onItemLongClick(View view) {
            return false;
        }
    }
}
