package purchase

/** Host of the store's premium product list, as handed to its layout's setter; the layout asks nothing of it yet. */
interface PremiumProductListListener
