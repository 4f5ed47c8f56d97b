package app.listener;

import android.widget.ImageView;

import app.callbacks2.ListItem;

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
    public static List<ImageView> imageViewsA = new ArrayList<>();

    @NotNull
    public static List<ImageView> imageViewsB = new ArrayList<>();


    @NotNull
    public static ArrayList listD = new ArrayList();

    @NotNull
    public static ArrayList listE = new ArrayList();

    @NotNull
    public static ArrayList listF = new ArrayList();

}
