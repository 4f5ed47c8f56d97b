package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

/** Handed to {@link OnItemMenuClickListener}: the tapped item and the row's menu to close. */
public class SwipeMenuBridge {
    private final SwipeMenuLayout layout;
    private final int direction;
    private final int position;

    SwipeMenuBridge(SwipeMenuLayout layout, int direction, int position) {
        this.layout = layout;
        this.direction = direction;
        this.position = position;
    }

    /** {@link SwipeRecyclerView#RIGHT_DIRECTION} for the right menu. */
    public int getDirection() {
        return direction;
    }

    /** Index of the tapped item in its menu. */
    public int getPosition() {
        return position;
    }

    public void smoothCloseMenu() {
        layout.smoothClose();
    }

    /** Closes the row's menu at once, without the slide. */
    public void closeMenu() {
        layout.close();
    }
}
