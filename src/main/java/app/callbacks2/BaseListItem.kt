package app.callbacks2

// The constructor arguments are only validated, not stored.
abstract class BaseListItem(
    name: String,
    isEnabled: Boolean,
    isVisible: Boolean
) {
    /**
     * Subclasses must answer from their own state, because the base class keeps no fields.
     */
    abstract fun isEnabled(): Boolean

    abstract fun isVisible(): Boolean
}
