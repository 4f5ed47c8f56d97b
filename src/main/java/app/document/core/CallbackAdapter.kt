/*
 * Wraps a nullable ScrollListener as an Int callback and forwards each index to onScrolled, doing
 * nothing when no listener is set.
 */
package app.document.core

import app.callbacks2.ScrollListener

class CallbackAdapter(val callback: ScrollListener?) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        callback?.onScrolled(index)
    }
}
