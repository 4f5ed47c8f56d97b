/*
 * Adds get and set methods to CreationExtras and starts by copying every entry of the given extras
 * into its own map.
 */
package app.viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty,
) : CreationExtras() {
    init {
        this.map.putAll(initialExtras.map)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getExtra(key: ExtrasKey<T>): T? {
        // Returns null when the key has no entry or its stored value is null.
        return this.map[key] as? T
    }

    fun <T> setExtra(key: ExtrasKey<T>, value: T?) {
        this.map[key] = value
    }
}
