/*
 * Lets each row of a list be dragged sideways to uncover a menu of buttons, with at most one row
 * tracked as open. setAdapter wraps the given adapter in MenuAdapter. MenuAdapter builds each row
 * holder from the given adapter, moves its view into a SwipeMenuLayout, and on every bind asks the
 * SwipeMenuCreator for that position's menu. Touches pass through onInterceptTouchEvent and
 * onTouchEvent: a down records the row and point, a mostly horizontal move past the touch slop
 * starts a swipe in startSwipe, later moves shift the row's offset, and lifting or cancelling
 * settles the row open or closed in endSwipe. openRow is shared by the touch code, bindMenu and
 * the public open and close calls.
 */
package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.touch.OnItemStateChangedListener;

import java.lang.reflect.Field;
import java.util.List;

/**
 * RecyclerView whose rows can be swiped left to uncover a menu of buttons. The menus come from a
 * {@link SwipeMenuCreator}; taps on them go to an {@link OnItemMenuClickListener}. The adapter
 * given to {@link #setAdapter} is wrapped so that each row stands in a {@link SwipeMenuLayout};
 * {@link #getOriginAdapter} hands back the adapter as given.
 */
public class SwipeRecyclerView extends RecyclerView {

    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private SwipeMenuCreator swipeMenuCreator;
    private OnItemMenuClickListener menuClickListener;
    private SwipeMenuLayout.SwipeSelectorListener selectorListener;
    private OnItemStateChangedListener stateChangedListener;
    private boolean swipeItemMenuEnabled = true;
    private Adapter originAdapter;

    /**
     * Distance in pixels a finger must move before the move counts as a drag, read from the
     * platform's ViewConfiguration for this context.
     */
    private final int touchSlop;
    /**
     * Row under the current gesture's down. It is null when the down missed every row or when the
     * down only closed an open menu, so no swipe can start from that gesture.
     */
    private SwipeMenuLayout touchedRow;
    /**
     * Row whose menu was last opened by a swipe or by smoothOpenRightMenu. It is cleared when it
     * closes or is rebound, or on the next down if its menu was closed some other way.
     */
    private SwipeMenuLayout openRow;
    /** The row the last touch went down on; a list may act on a tap only while its menu is closed. */
    protected SwipeMenuLayout mOldSwipedLayout;
    /**
     * Reference point for horizontal travel: first the down, then reset to where the swipe started
     * so the row does not jump by the slop distance.
     */
    private float downX;
    private float downY;
    /**
     * Row offset when the swipe started. Each move sets the offset to this value minus the
     * horizontal travel.
     */
    private float startOffset;
    /**
     * True from startSwipe until endSwipe; while it is set, onTouchEvent takes every event itself.
     */
    private boolean swiping;

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        swipeMenuCreator = creator;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setListener(SwipeMenuLayout.SwipeSelectorListener listener) {
        selectorListener = listener;
    }

    public void setOnItemStateChangedListener(OnItemStateChangedListener listener) {
        stateChangedListener = listener;
    }

    public void setSwipeItemMenuEnabled(boolean enabled) {
        swipeItemMenuEnabled = enabled;
    }

    public boolean isSwipeItemMenuEnabled() {
        return swipeItemMenuEnabled;
    }

    /** Whether the row at position may be swiped open; subclasses narrow it per row. */
    public boolean isSwipeItemMenuEnabled(int position) {
        // The base version ignores position and returns the list-wide switch; startSwipe checks
        // both.
        return swipeItemMenuEnabled;
    }

    @Nullable
    public Adapter getOriginAdapter() {
        return originAdapter;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Kept unwrapped so getOriginAdapter and subclasses can reach the real items; null clears
        // the list without wrapping.
        originAdapter = adapter;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Only the row tracked in openRow is closed.
     */
    public void smoothCloseMenu() {
        if (openRow != null) {
            openRow.smoothClose();
            openRow = null;
        }
    }

    /**
     * Does nothing when the position has no laid-out holder (for example, when it is off screen),
     * when the row is not a SwipeMenuLayout, or when it has no menu. Otherwise any other tracked
     * row is closed first, so only one stays open.
     */
    public void smoothOpenRightMenu(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder == null || !(holder.itemView instanceof SwipeMenuLayout)) return;
        SwipeMenuLayout row = (SwipeMenuLayout) holder.itemView;
        if (!row.hasMenu()) return;
        if (openRow != null && openRow != row) openRow.smoothClose();
        row.smoothOpen();
        openRow = row;
        if (selectorListener != null) selectorListener.onOpendSwipeMenu(position);
    }

    /**
     * Reached from the menu rows bound in bindMenu, which are handed this list; with no listener
     * set, the tap is dropped.
     */
    void onMenuItemClick(SwipeMenuBridge bridge, int adapterPosition) {
        if (menuClickListener != null) menuClickListener.onItemClick(bridge, adapterPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning true takes the gesture away from the rows; falling through to super lets
        // RecyclerView decide as usual, for instance to scroll vertically.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = e.getX();
                downY = e.getY();
                swiping = false;
                View child = findChildViewUnder(e.getX(), e.getY());
                touchedRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // Set on every down, before the open-menu check, so subclasses see the pressed row
                // even when that touch only closes a menu.
                mOldSwipedLayout = touchedRow;
                // A menu closed through its bridge is no longer open.
                if (openRow != null && !openRow.isMenuOpen()) openRow = null;
                if (openRow != null) {
                    // A touch on the open menu's buttons goes through; any other touch closes it.
                    if (touchedRow == openRow && openRow.isOnMenu(e.getX() - openRow.getLeft())) break;
                    // Consuming the down keeps the tap from reaching any row, so a tap elsewhere
                    // only closes the menu. touchedRow is cleared so the same gesture cannot start
                    // a swipe.
                    smoothCloseMenu();
                    touchedRow = null;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Once startSwipe accepts the move, intercepting hands the rest of the gesture to
                // onTouchEvent, and the child receives a cancel.
                if (startSwipe(e)) return true;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // A swipe can also start here. When no child took the down, later events come straight to
        // onTouchEvent and onInterceptTouchEvent is not asked again.
        if (!swiping && e.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(e)) return true;
        if (swiping) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Moving left raises the offset: with startOffset 0 and the finger 80 px left
                    // of downX, the row is set to 80.
                    touchedRow.setOffset(startOffset - (e.getX() - downX));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endSwipe();
                    return true;
                default:
                    // Other actions, such as a second pointer going down, are swallowed so the
                    // list does not scroll during a swipe.
                    return true;
            }
        }
        return super.onTouchEvent(e);
    }

    /** Starts swiping the touched row once a mostly horizontal move passes the touch slop. */
    private boolean startSwipe(MotionEvent e) {
        // Returns true when a swipe is already running. A missing row, a row without a menu, or
        // the switch being off all return false and leave the move to RecyclerView.
        if (swiping || touchedRow == null || !touchedRow.hasMenu() || !swipeItemMenuEnabled) return swiping;
        float dx = e.getX() - downX;
        float dy = e.getY() - downY;
        // Both tests must pass. With a slop of 16, a move of dx 20 and dy 25 is left for vertical
        // scrolling, while dx 20 and dy 5 goes on to start a swipe.
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) return false;
        int position = getChildAdapterPosition(touchedRow);
        // NO_POSITION covers a row whose item is being removed or is not laid out yet; the
        // per-position check lets subclasses refuse single rows.
        if (position == NO_POSITION || !isSwipeItemMenuEnabled(position)) return false;
        swiping = true;
        downX = e.getX();
        startOffset = touchedRow.getOffset();
        // Keeps parents, such as a pager or drawer, from taking the rest of the horizontal drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (stateChangedListener != null) {
            stateChangedListener.onSelectedChanged(getChildViewHolder(touchedRow), ItemTouchHelper.ACTION_STATE_SWIPE);
        }
        return true;
    }

    private void endSwipe() {
        swiping = false;
        SwipeMenuLayout row = touchedRow;
        // The row opens when dragged past half its menu width: with a 200 px menu, an offset of
        // 120 opens it and 90 closes it.
        if (row.getOffset() > row.getMenuWidth() / 2f) {
            row.smoothOpen();
            openRow = row;
            int position = getChildAdapterPosition(row);
            if (selectorListener != null && position != NO_POSITION) selectorListener.onOpendSwipeMenu(position);
        } else {
            row.smoothClose();
            if (openRow == row) openRow = null;
        }
        // IDLE is reported with no holder whether the row ended open or closed.
        if (stateChangedListener != null) {
            stateChangedListener.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        }
    }

    /** Wraps each row of the given adapter in a {@link SwipeMenuLayout}; all else is the given adapter's. */
    private final class MenuAdapter extends Adapter<ViewHolder> {
        /**
         * Every call below is forwarded here with the same holder and position.
         */
        private final Adapter<ViewHolder> origin;

        @SuppressWarnings("unchecked")
        MenuAdapter(Adapter adapter) {
            origin = adapter;
            // Must be set before setAdapter attaches the wrapper, since RecyclerView refuses to
            // change stable ids once observers are registered.
            setHasStableIds(adapter.hasStableIds());
            // The list observes only the wrapper, so each change reported by the given adapter is
            // repeated on the wrapper. Without this, updates to the given adapter would never
            // reach the screen.
            origin.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start, count);
                }

                @Override
                public void onItemRangeChanged(int start, int count, @Nullable Object payload) {
                    notifyItemRangeChanged(start, count, payload);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start, count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start, count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    for (int i = 0; i < count; i++) notifyItemMoved(from + i, to + i);
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The given adapter creates the holder and its content view; the wrapper changes only
            // which view the holder shows.
            ViewHolder holder = origin.onCreateViewHolder(parent, viewType);
            View content = holder.itemView;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // Content without layout params is treated as full width with wrap-content height.
            int width = lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            SwipeMenuLayout row = new SwipeMenuLayout(parent.getContext());
            // Inside the row the content fills the width and keeps its own height. The row itself
            // takes the content's width, height and margins, so the list lays it out as it would
            // the bare content.
            row.setContentView(content, ViewGroup.LayoutParams.MATCH_PARENT, height);
            LayoutParams rowParams = new LayoutParams(width, height);
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams m = (MarginLayoutParams) lp;
                rowParams.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            row.setLayoutParams(rowParams);
            // From here on the holder's itemView is the row, which is what RecyclerView adds,
            // measures and recycles.
            setItemView(holder, row);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            origin.onBindViewHolder(holder, position);
            // Runs after the given adapter's bind, so the menu matches the current position on
            // every full or partial rebind.
            bindMenu(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            origin.onBindViewHolder(holder, position, payloads);
            bindMenu(holder, position);
        }

        private void bindMenu(ViewHolder holder, int position) {
            if (!(holder.itemView instanceof SwipeMenuLayout)) return;
            SwipeMenuLayout row = (SwipeMenuLayout) holder.itemView;
            // Fresh menus are built on each bind. The creator fills both, and the row is handed
            // the right one along with this list and the position for its clicks.
            SwipeMenu left = new SwipeMenu();
            SwipeMenu right = new SwipeMenu();
            if (swipeMenuCreator != null) swipeMenuCreator.onCreateMenu(left, right, position);
            // A rebound row may now show another item, so the list stops treating it as open.
            if (row == openRow) openRow = null;
            row.setRightMenu(right, SwipeRecyclerView.this, position);
        }

        @Override
        public int getItemCount() {
            return origin.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return origin.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return origin.getItemId(position);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            origin.onViewRecycled(holder);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            origin.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            origin.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            origin.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            origin.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /** ViewHolder.itemView is final; the row replaces it so the holder keeps the adapter's type. */
    private static void setItemView(ViewHolder holder, View view) {
        // itemView is final, so only reflection can set it; the lookup uses the field name
        // declared in RecyclerView.ViewHolder.
        try {
            Field field = ViewHolder.class.getDeclaredField("itemView");
            field.setAccessible(true);
            field.set(holder, view);
        } catch (ReflectiveOperationException e) {
            // Failing here stops view creation rather than returning a holder whose view is not
            // the row.
            throw new IllegalStateException("Cannot wrap the row in its swipe menu", e);
        }
    }
}
