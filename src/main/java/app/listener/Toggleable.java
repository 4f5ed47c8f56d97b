package app.listener;

/**
 * Lets a slide-up content consume a back press before its container hides.
 */
public interface Toggleable {
    boolean interceptBackPress();
}
