package purchase

/** Host of the store's purchase-restore list, as handed to its layout's setter. */
interface PurchaseRestoreListener {
    /** The restore button: the store's purchases are asked for again and applied. */
    fun onRestorePurchases()
}
