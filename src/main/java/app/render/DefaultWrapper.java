/*
 * Render node whose base constructor receives null instead of a node.
 */
package app.render;

public final class DefaultWrapper extends RenderNode {
    public DefaultWrapper() {
        super(null);
    }
}
