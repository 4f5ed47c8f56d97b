package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row of {@link SwipeRecyclerView}: the adapter's item view on top of its right swipe menu.
 * Swiping slides the item view left by up to the menu's width, uncovering the menu.
 */
public class SwipeMenuLayout extends FrameLayout {

    /** Told when a row's menu has opened fully. */
    public interface SwipeSelectorListener {
        void onOpendSwipeMenu(int position);
    }

    private static final long ANIMATION_MS = 200L;

    private final LinearLayout menuView;
    private View contentView;
    private float offset;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context) {
        super(context);
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    /** Puts the adapter's item view on top of the menu. */
    void setContentView(View view, int width, int height) {
        contentView = view;
        addView(view, new LayoutParams(width, height));
    }

    View getContentView() {
        return contentView;
    }

    /** Rebuilds the right menu for the row bound at adapterPosition. */
    void setRightMenu(SwipeMenu menu, final SwipeRecyclerView parent, final int adapterPosition) {
        menuView.removeAllViews();
        if (animator != null) animator.cancel();
        setOffset(0f);
        final List items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = (SwipeMenuItem) items.get(i);
            LinearLayout button = new LinearLayout(getContext());
            button.setGravity(Gravity.CENTER);
            if (item.getBackgroundRes() != 0) button.setBackgroundResource(item.getBackgroundRes());
            if (item.getImageRes() != 0) {
                ImageView image = new ImageView(getContext());
                image.setImageResource(item.getImageRes());
                button.addView(image);
            }
            final int index = i;
            button.setOnClickListener(v -> {
                View row = parent.findContainingItemView(this);
                int position = row != null ? parent.getChildAdapterPosition(row) : adapterPosition;
                if (position < 0) return;
                parent.onMenuItemClick(
                        new SwipeMenuBridge(this, SwipeRecyclerView.RIGHT_DIRECTION, index), position);
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
        }
    }

    boolean hasMenu() {
        return menuView.getChildCount() > 0;
    }

    /** Width the item view slides to open the menu. */
    int getMenuWidth() {
        int width = 0;
        for (int i = 0; i < menuView.getChildCount(); i++) {
            width += menuView.getChildAt(i).getLayoutParams().width > 0
                    ? menuView.getChildAt(i).getLayoutParams().width : menuView.getChildAt(i).getWidth();
        }
        return width;
    }

    /** Whether x (in this view) falls on the uncovered menu. */
    boolean isOnMenu(float x) {
        return offset > 0f && x >= getWidth() - offset;
    }

    float getOffset() {
        return offset;
    }

    void setOffset(float value) {
        offset = Math.max(0f, Math.min(value, getMenuWidth()));
        if (contentView != null) contentView.setTranslationX(-offset);
        // The item view covers the menu: only the strip it has slid off shows, and a closed menu
        // takes no taps, so they fall to the row.
        menuView.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
        menuView.setClipBounds(new Rect((int) (menuView.getWidth() - offset), 0, menuView.getWidth(), menuView.getHeight()));
    }

    public boolean isMenuOpen() {
        return offset > 0f;
    }

    /** The right-hand menu is fully closed (no offset left). */
    public boolean isCompleteCloseRight() {
        return offset <= 0f;
    }

    public void smoothOpen() {
        animateTo(getMenuWidth());
    }

    public void smoothClose() {
        animateTo(0f);
    }

    public void close() {
        if (animator != null) animator.cancel();
        setOffset(0f);
    }

    private void animateTo(float target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        animator.start();
    }
}
