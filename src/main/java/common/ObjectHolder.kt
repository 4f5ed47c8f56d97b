package common

/** Out-parameter of a call: the callee leaves its result in [value]. */
class ObjectHolder(capacity: Int) {
    private val slots = arrayOfNulls<Any>(capacity)

    var value: Any?
        get() = slots[0]
        set(v) {
            slots[0] = v
        }
}
