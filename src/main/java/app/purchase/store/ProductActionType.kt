package app.purchase.store

/** What tapping a store product does beyond opening it; store contents carry NONE. */
enum class ProductActionType {
    NONE,
}
