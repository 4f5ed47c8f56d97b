package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

/** Told when a swipe menu item is tapped: which item through the bridge, and the row's adapter position. */
public interface OnItemMenuClickListener {
    void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition);
}
