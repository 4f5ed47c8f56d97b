/*
 * Passes each DDayItem to the panel's myPageListener and does nothing when that listener is null.
 */
package app.mypage

class DDayItemForwarder(
    private val host: DDayPanel
) : DataListener {
    override fun setListener(item: DDayItem) {
        host.myPageListener?.addListener(item)
    }
}
