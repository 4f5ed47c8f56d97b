package callbacks

/** The pen toolbar's swipe-menu click handler, under the name PentoolbarManagementLayout builds it by. */
typealias MenuItemClickListener = app.ui.callbacks.BoundCallback
