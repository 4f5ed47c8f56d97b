/*
 * Receives D-day data, possibly null, and launches a new main-dispatcher coroutine that runs
 * DDayDelivery with that data and the callback.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduDDayGetResponse

class DDayDataReceiver(
    private val callback: (EduDDayGetResponse?) -> Unit
) : (EduDDayGetResponse?) -> Unit {
    override fun invoke(dDayData: EduDDayGetResponse?) {
        CoroutineScope(Dispatchers.Main).launch(
            block = DDayDelivery(
                callback = callback,
                dDayData = dDayData
            )
        )
    }
}
