package le

import model.result.PageLayout

/** Holds the layout the extractor fills with text blocks. */
class BlockGrouper {
    val layout = PageLayout()
}
