/*
 * Posted by OperationGuard.finish. When it runs 1100 ms later, it clears suppressed.
 */
package app.throttle;

public final class ResetSuppressedRunnable implements Runnable {
    @Override
    public final void run() {
        OperationGuard.suppressed = false;
    }
}
