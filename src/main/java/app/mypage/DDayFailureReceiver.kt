/*
 * Handles a failure by ignoring the reason and launching DDayClearDelivery with the callback on a
 * new main-dispatcher coroutine.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduDDayGetResponse

class DDayFailureReceiver(
    private val callback: (EduDDayGetResponse?) -> Unit
) : (String) -> Unit {
    override fun invoke(reason: String) {
        CoroutineScope(Dispatchers.Main).launch(
            block = DDayClearDelivery(callback)
        )
    }
}
