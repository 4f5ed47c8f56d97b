/*
 * Callback contract with lifecycle-style hooks plus notifications carrying a selected item id, a
 * width difference or a scroll position.
 */
package app.ui.callbacks;

public interface ActionListener {

    void onInit();

    void onUpdate();

    void onBind();

    void onQuit();

    void onLoad();

    void onRefresh();

    void onStart();

    void onPause();

    void onHide();

    void onUnbind();

    void onItemSelected(Integer itemSelectedId);

    void onSizeChanged(Integer WidthDiff);

    void onScrollTo(Integer scrollPosition);

    void onHeaderShown();
}
