/*
 * Single callback, with no arguments, invoked when an operation completes.
 */
package app.click;

public interface Completion {
    void onComplete();
}
