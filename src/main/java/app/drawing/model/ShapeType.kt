/*
 * Maps each drawing shape kind to a stable integer code, and back again, with shape as the
 * fallback for codes that have no entry.
 */
package app.drawing.model

enum class ShapeType(val value: Int) {
    shape(0) {
        override fun description(): String = "shape"
    },
    ellipse(1) {
        override fun description(): String = "ellipse"
    },
    isoscelestriangle(2) {
        override fun description(): String = "isoscelestriangle"
    },
    rectangle(3) {
        override fun description(): String = "rectangle"
    },
    polygon(4) {
        override fun description(): String = "polygon"
    },
    line(5) {
        override fun description(): String = "line"
    },
    curve(6) {
        override fun description(): String = "curve"
    },
    arrow(7) {
        override fun description(): String = "arrow"
    },
    polyline(8) {
        override fun description(): String = "polyline"
    },
    freeformpolygon(9) {
        override fun description(): String = "freeformpolygon"
    },
    polylinecurve(10) {
        override fun description(): String = "polylinecurve"
    };

    companion object {
        /**
         * Scans entries in declaration order for the first matching code. Any code outside 0
         * through 10, such as fromValue(42) or a negative number, returns shape rather than null
         * or an exception.
         */
        fun fromValue(value: Int): ShapeType {
            return entries.firstOrNull { it.value == value } ?: shape
        }
    }

    /**
     * Each constant returns exactly its own lower-case constant name.
     */
    abstract fun description(): String

    /**
     * The value property already generates a JVM getter named getValue, so this function is
     * renamed in bytecode to valueNow to avoid a signature clash.
     */
    @JvmName("valueNow")
    fun getValue(): Int = value
}
