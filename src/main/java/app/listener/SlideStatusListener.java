/*
 * Declares callbacks for a slide-up starting to slide, being shown or hidden, finishing a slide
 * and dimming.
 */
package app.listener;

public interface SlideStatusListener {
    void onSlideStart();
    void onShown();
    void onHidden();
    void onSlideEnd();
    void onDimmed();
}
