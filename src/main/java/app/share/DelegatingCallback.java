/*
 * Forwards onStart, onComplete and onDismiss unchanged to the wrapped ProcessingResultListener.
 */
package app.share;

import app.callbacks2.ProcessingResultListener;

public final class DelegatingCallback implements ProcessingResultListener {
    /**
     * There is no null check, so a null delegate makes each forwarded call throw
     * NullPointerException.
     */
    public final ProcessingResultListener delegate;

    public DelegatingCallback(ProcessingResultListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onStart() {
        this.delegate.onStart();
    }

    @Override
    public void onComplete() {
        this.delegate.onComplete();
    }

    @Override
    public void onDismiss() {
        this.delegate.onDismiss();
    }
}
