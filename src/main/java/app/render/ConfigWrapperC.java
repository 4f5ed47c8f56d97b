/*
 * Render node built around a FigureNode passed to the base class.
 */
package app.render;

import app.config.FigureNode;

public final class ConfigWrapperC extends RenderNode {
    public ConfigWrapperC(FigureNode figureNode) {
        super(figureNode);
    }
}
