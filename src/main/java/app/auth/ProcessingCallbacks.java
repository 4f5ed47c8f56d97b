/*
 * Marker interface that adds no members to DocumentManager.ProcessingListener, reusing its
 * callbacks here.
 */
package app.auth;

import app.document.core.DocumentManager;

public interface ProcessingCallbacks extends DocumentManager.ProcessingListener {
}
