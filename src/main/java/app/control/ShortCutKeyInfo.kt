/*
 * Holds one keyboard shortcut: the alt, shift and ctrl flags plus a key code, bound to a
 * KeyAction. equals and hashCode both cover all five fields, so two instances built from the same
 * values act as the same hash map key or set entry.
 */
package app.control

class ShortCutKeyInfo(
        val altOn: Boolean,
        val shiftOn: Boolean,
        val ctrlOn: Boolean,
        val keyCode: Int,
        val actionType: KeyAction) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShortCutKeyInfo) return false

        if (altOn != other.altOn) return false
        if (shiftOn != other.shiftOn) return false
        if (ctrlOn != other.ctrlOn) return false
        if (keyCode != other.keyCode) return false
        if (actionType != other.actionType) return false

        return true
    }

    /**
     * Folds the fields together with the usual multiply-by-31 scheme, and keyCode is added as is.
     */
    override fun hashCode(): Int {
        var result = altOn.hashCode()
        result = 31 * result + shiftOn.hashCode()
        result = 31 * result + ctrlOn.hashCode()
        result = 31 * result + keyCode
        result = 31 * result + actionType.hashCode()
        return result
    }

    override fun toString(): String {
        return "ShortCutKeyInfo(altOn=$altOn, shiftOn=$shiftOn, ctrlOn=$ctrlOn, keyCode=$keyCode, actionType=$actionType)"
    }
}
