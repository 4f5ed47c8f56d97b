/*
 * Runnable that calls onComplete on its ProcessingResultListener when run. Type 0 and every other
 * type take the same path, and nothing happens if the listener is null.
 */
package app.popup3;

import app.callbacks2.ProcessingResultListener;

public final class PopupHideRunnable implements Runnable {
    public final ProcessingResultListener callback;
    public final int type;

    public PopupHideRunnable(ProcessingResultListener callback, int type) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ProcessingResultListener listener = this.callback;
        int type = this.type;
        switch (type) {
            case 0 -> {
                // With a null callback, running this does nothing and throws nothing.
                if (listener != null) {
                    listener.onComplete();
                }
            }
            default -> {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }
}
