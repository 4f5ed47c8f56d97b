package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

/** Fills the swipe menus of one row; called each time the row is bound. */
public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position);
}
