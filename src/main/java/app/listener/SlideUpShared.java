package app.listener;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.callbacks2.ListItem;
import app.callbacks2.SectionItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Static state shared across slide-up screens; the lists start empty and are never null.
 */
public final class SlideUpShared {

    /**
     * Both stay null until assigned.
     */
    public static String currentKey;

    public static String currentTitle;

    @NotNull
    public static List<ListItem> pendingItems = new ArrayList<>();

    @NotNull
    /** Per bound item, parallel to pendingItems: its selection frame. */
    public static List<ImageView> selectionImageViews = new ArrayList<>();

    @NotNull
    /** Per bound item: its thumbnail. */
    public static List<ImageView> thumbnailImageViews = new ArrayList<>();


    @NotNull
    /** Per bound item: its favourite button. */
    public static List<ImageButton> favoriteButtons = new ArrayList<>();

    @NotNull
    /** Per bound template section, parallel to optionTabs. */
    public static List<SectionItem> templateSections = new ArrayList<>();

    @NotNull
    /** Per bound template section: its option tab. */
    public static List<View> optionTabs = new ArrayList<>();

}
