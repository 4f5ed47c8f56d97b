package cc;

import android.view.View;

/**
 * Callbacks for pen tool actions; the view passed to each edge change may be null.
 */
public interface PenToolActionListener {
    void onOpen();
    void onClose();
    void onReset();
    void onDismiss();
    void onLeftChanged(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onTopChanged(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onRightChanged(@org.jetbrains.annotations.Nullable View v, boolean action);
    void onBottomChanged(@org.jetbrains.annotations.Nullable View v, boolean action);
}
