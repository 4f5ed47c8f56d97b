package cc;

import android.view.View;

/**
 * Callbacks for pen tool actions; the view passed to each edge change may be null.
 */
public interface PenToolActionListener {
    void onDismissAction();
    void onShowMenu();
    void onEnableStickerMode();
    void onBackAction();
    void onRefreshToolbarRect(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onApplyViewVisibility(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onRefreshLaserToolRect(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onActivateShapeMode(@org.jetbrains.annotations.Nullable View v, boolean action);

    // The more-toolbar's names for the same actions.

    /** Eraser item: selects the eraser, or with {@code action} opens its options at {@code v}. */
    default void toggleEraser(@org.jetbrains.annotations.Nullable View v, boolean action) {
        onRefreshToolbarRect(v, action);
    }

    /** Lasso item: selects the lasso, or with {@code action} opens its menu at {@code v}. */
    default void toggleLasso(@org.jetbrains.annotations.Nullable View v, boolean action) {
        onApplyViewVisibility(v, action);
    }

    /** Shape item: selects the shape tool, or with {@code action} opens its options at {@code v}. */
    default void toggleShape(@org.jetbrains.annotations.Nullable View v, boolean action) {
        onActivateShapeMode(v, action);
    }

    /** Add-image item of the eraser's row. */
    default void clearEraser() {
        onShowMenu();
    }

    /** Add-text-box item of the shape's row. */
    default void clearShapes() {
        onDismissAction();
    }
}
