package app.callbacks2;

import android.view.View;

/**
 * Forwards clicks to the wrapped listener; kind tags the source.
 */
public final class ClickListenerWrapper implements View.OnClickListener {
    public final View.OnClickListener listener;
    public final int kind;

    public ClickListenerWrapper(View.OnClickListener listener, int kind) {
        super();
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 comes from the default progress layout, any other from the sync progress layout.
        if (this.kind != 0) {
            this.listener.onClick(view);
            return;
        }
        this.listener.onClick(view);
    }
}
