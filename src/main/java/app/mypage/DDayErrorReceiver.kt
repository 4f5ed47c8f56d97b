/*
 * Handles an error by ignoring the message text and launching DDayEmptyDelivery with the callback
 * on a new main-dispatcher coroutine.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduDDayGetResponse

class DDayErrorReceiver(
    private val callback: (EduDDayGetResponse?) -> Unit
) : (String) -> Unit {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(errorMessage: String) {
        CoroutineScope(Dispatchers.Main).launch(
            block = DDayEmptyDelivery(callback)
        )
    }
}
