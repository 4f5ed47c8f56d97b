package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row starts or stops being swiped: the row's holder with
 * {@code ItemTouchHelper.ACTION_STATE_SWIPE}, then null with {@code ACTION_STATE_IDLE}.
 */
public interface OnItemStateChangedListener {
    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
