/*
 * Declares no members, so a type implementing it does so only as a type marker.
 */
package app.listener;

public interface SlideUpMarker {
}
