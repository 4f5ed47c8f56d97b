/*
 * Delivers null to the callback when run, so the receiver gets no D-Day data.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import response.EduDDayGetResponse

class DDayClearDelivery(
    val callback: (EduDDayGetResponse?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke(null)
    }
}
