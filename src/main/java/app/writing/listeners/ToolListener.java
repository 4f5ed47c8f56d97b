/*
 * Receives a DelegatingCallback to use and an integer mode.
 */
package app.writing.listeners;

public interface ToolListener {

    void setCallback(DelegatingCallback callback);

    void setMode(int mode);
}
