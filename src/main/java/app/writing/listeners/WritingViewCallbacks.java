/*
 * Contract between the writing view and its host for popups, menus, dialogs, toasts and view
 * state. Many methods take a Rect that positions the popup they open. Others report editability,
 * pen mode or the current page, or install listeners and item lists. Two default methods forward
 * to abstract ones: showStickerPopup reuses the bitmap version of showImagePopup, and
 * performAction calls refresh. An implementer therefore only supplies those targets.
 */
package app.writing.listeners;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import app.fileimport.FileImportCallback;
import app.modal.ModalCallback;

import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer;
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout;
import com.belvirix.flexcilnote.writingView.ColorPickerOption;

import app.bookmark.AudioBookmarkSync;
import app.callback2.NameValidator;
import app.callbacks2.ProcessingResultListener;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import app.editing.TextBoxEditorManager;

public interface WritingViewCallbacks {
    /**
     * The View is passed along with the Rect, so an implementation can anchor to either one.
     */
    void showAnchorPopup(View anchor, @NotNull Rect rect);

    void setToolbarVisible(boolean visible);

    void showTextPopup(@NotNull Rect rect, String text);

    void showDialog(String title, String message, boolean cancelable, ModalCallback modalCallback);

    void showMessage(@NotNull String message);

    void showPenPopup(@NotNull Rect rect, int color, boolean favorite, float thickness, boolean highlighter, boolean fixedWidth, BallonPopupContainer.PopupListener popupListener, CustomColorChangeLayout.ChangeListener changeListener);

    void showColorPopup(@NotNull Rect rect, int color, int fillColor, int strokeColor, boolean showFill, boolean showStroke, boolean showOpacity, boolean showWidth, float width, int lineStyle, int arrowStyle, ColorPickerOption colorPickerOption);

    boolean isPenMode();

    /**
     * onResult receives an Integer and a Boolean once the popup reports a result. The meaning of
     * both values is decided by the implementation.
     */
    void showImagePopup(@NotNull Rect rect, @NotNull Bitmap bitmap, @NotNull Function2<? super Integer, ? super Boolean, Unit> onResult);

    /** A selection sticker goes through the same image popup; onResult adds the sticker. */
    default void showStickerPopup(@NotNull Rect rect, @NotNull Bitmap bitmap, @NotNull Function2<? super Integer, ? super Boolean, Unit> onResult) {
        showImagePopup(rect, bitmap, onResult);
    }

    /**
     * Opens the masking answer popup for the masked area maskingKey on page pageIndex.
     */
    void showImagePopup(int pageIndex, @NotNull Rect rect, String maskingKey);

    /** Opens the sticker menu anchored at rect. */
    void showStickerMenu(@NotNull Rect rect);

    /**
     * Opens the shape style popup for the selection; the show flags choose which controls appear.
     */
    void showShapePopup(@NotNull Rect rect, int fillAlpha, int fillColor, int lineColor, boolean showOpacity, boolean showLineWidth, boolean showLineType, boolean showColorPicker, float lineWidth, int opacity, int textColor, ColorPickerOption colorPickerOption);

    boolean isEditable();

    void openFile(String fileKey, String pageKey, boolean animated);

    void showMenu(@NotNull Rect rect);

    /**
     * The NameValidator may be null. The AudioBookmarkSync is required.
     */
    void setSyncInfo(NameValidator bookmarkListener, @NotNull AudioBookmarkSync audioBookmarkSync);

    void dismissPopup();

    void showTagPopup(@NotNull Rect rect, FileImportCallback fileImportCallback);

    void showSearchPopup(@NotNull Rect rect);

    void showPageMenu(int pageIndex, @NotNull Rect rect);

    void selectPage(int pageIndex);

    void refresh();

    /**
     * WritingFragment.onPerformAction (whose caller the tree does not hold) hands an action to the
     * activity; nothing says more than that, so the activity is refreshed as [refresh] does.
     */
    default void performAction() {
        refresh();
    }

    void setSelectedTags(@NotNull Set<String> tags);

    /**
     * The listener is stored by the implementation and receives onStart, onComplete and onDismiss
     * from whatever the host runs with it.
     */
    void setItemListener(@NotNull ProcessingResultListener itemListener);

    void showSharePopup(@NotNull Rect rect);

    /**
     * The listener handles page choices for the given index. On selection, PageSelectionListener
     * moves the view, and on close it does nothing.
     */
    void setPageListener(int pageIndex, PageSelectionListener pageSelectionListener);

    void showNamePopup(int pageIndex, @NotNull Rect rect, @NotNull String name);

    void showPastePopup(@NotNull Rect rect);

    void setItems(@NotNull List<String> items);

    void showCopyPopup(@NotNull Rect rect);

    void showDeletePopup(@NotNull Rect rect);

    void setOnClick(TextBoxEditorManager.EditStyleInfo editStyleInfo);

    void showLinkPopup(@NotNull Rect rect);

    /**
     * The boxed return type allows null, so a caller must check the result before unboxing it to
     * an int.
     */
    Integer getCurrentPage();

    void showSelectionPopup(@NotNull Rect rect, boolean multiple, @NotNull DocTabCallback docTabCallback);

    void showToast(@NotNull String message);
}
