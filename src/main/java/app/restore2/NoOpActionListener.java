package app.restore2;

import app.document.core.DocumentManager;

/**
 * Empty listener using only the interface's default behaviour.
 */
public final class NoOpActionListener implements DocumentManager.ProcessingListener {
}
