/*
 * Carries no state and declares no members beyond its constructor.
 */
package app.util;

public final class PageRenderOptions {
    public PageRenderOptions(int R_ALL) {
    }
}
