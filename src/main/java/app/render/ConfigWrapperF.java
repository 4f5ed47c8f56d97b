/*
 * Render node built around a ParagraphNode passed to the base class.
 */
package app.render;

import app.config.ParagraphNode;

public final class ConfigWrapperF extends RenderNode {
    public ConfigWrapperF(ParagraphNode paragraphNode) {
        super(paragraphNode);
    }
}
