/*
 * Render node created through the base class's no-argument constructor.
 */
package app.render;

public final class EmptyWrapper extends RenderNode {
    public EmptyWrapper() {
        super();
    }
}
