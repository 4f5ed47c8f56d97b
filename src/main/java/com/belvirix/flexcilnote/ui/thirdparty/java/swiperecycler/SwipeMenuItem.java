/*
 * Holds the look and size of one swipe menu button. Setters return the item so calls chain, and
 * SwipeMenuLayout reads the getters when it builds the row's menu, skipping a zero background or
 * image resource.
 */
package com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

/** One button of a swipe menu. Sizes are pixels; -1 (MATCH_PARENT) fills the row. */
public class SwipeMenuItem {
    private final Context context;
    /**
     * Zero means no background; the button is then left without one.
     */
    private int backgroundRes;
    private int imageRes;
    private int textColor = Color.BLACK;
    /**
     * getMenuWidth sums each positive width. WRAP_CONTENT (-2) makes it use the button's measured
     * width instead, so two items of 200 px open the menu by 400 px.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Background colour or drawable resource. */
    public SwipeMenuItem setBackground(int resId) {
        backgroundRes = resId;
        return this;
    }

    public SwipeMenuItem setImage(int resId) {
        imageRes = resId;
        return this;
    }

    public SwipeMenuItem setTextColor(int color) {
        textColor = color;
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
