/*
 * Contract for a note view's lifecycle, its editability, popup mode and its position within a
 * range of items.
 */
package app.pagenav;

public interface NoteViewControl {
    boolean isActive();

    void onClose();

    void onReset();

    void onStart();

    void onStop();

    void setEditable(boolean editable);

    void setIsInPopupNote(boolean isPopup);

    void updateRange(int currentIndex, int totalCount, boolean isScrolling, boolean isScrollingIndex);
}
