/*
 * Runnable that stores an int kind together with another Runnable and, when run, runs the wrapped
 * one for any kind. EndProcessingCoroutine uses it with kind 0 as an animation end action.
 */
package app.mainui;

public final class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Runnable runnable;

    public RunnableDispatcher(int kind, Runnable runnable) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        int i = kind;
        Runnable runnable = this.runnable;
        // Every kind simply runs the wrapped task.
        switch (i) {
            case 0:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }
}
