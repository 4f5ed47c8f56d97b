package purchase

/** Host of the store's product detail page, as handed to its layout's setter; the layout asks nothing of it yet. */
interface ProductDetailListener
