package app.ui

/**
 * Copies [owner]'s annotation, bounds and font into each
 * [DocTabUpdateRunnable.Owner.Leaf] item it is applied to.
 */
class ToolStateApplier(val owner: DocTabUpdateRunnable.Owner) : (BaseShape.Item) -> Unit {
    /**
     * Items that are not Owner.Leaf are left untouched; for a Leaf, annotation, bounds and font
     * are bound in that order.
     */
    override fun invoke(item: BaseShape.Item) {
        if (item is DocTabUpdateRunnable.Owner.Leaf) {
            val annotation = owner.annotation
            item.annotationHolder.bind(annotation)
            item.bind(owner.bounds)
            val font = owner.fontEntry
            item.fontHolder.bind(font)
        }
    }
}
