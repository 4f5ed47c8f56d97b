/*
 * Pen tool callbacks for clear, undo, redo, dismiss, and size, dash or stroke-mode changes.
 */
package writing.pen;

public interface PenToolListener {
    void onClear();

    void onDashTypeChanged(int dashType);

    void onDismiss();

    void onPenSizeChanged(int size);

    void onRedo();

    void onStrokeModeChanged(int mode);

    void onUndo();
}
