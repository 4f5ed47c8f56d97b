package app.render

/** A paragraph's render node: the block whose lines hold the text nodes a TreeCursor counts. */
typealias BlockRenderNode = ConfigWrapperF

/** A figure's render node, padded in selection bounds and counted as one glyph by a TreeCursor. */
typealias ConfigWrapper = ConfigWrapperC
