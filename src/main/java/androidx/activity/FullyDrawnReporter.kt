/*
 * Holds a stored report callback, a Boolean flag, a lock object and a list of Boolean-taking
 * callbacks.
 */
package androidx.activity

import java.util.ArrayList

class FullyDrawnReporter(
    executor: ComponentActivity.e_2,
    reportFullyDrawn: f_2
) {

    @JvmField
    var c = false

    @JvmField
    val a: () -> Unit = reportFullyDrawn

    @JvmField
    val lock = Any()

    @JvmField
    val d = ArrayList<(Boolean) -> Unit>()

}
