/*
 * Passes the D-Day response held at construction, possibly null, to the callback when run.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import response.EduDDayGetResponse

class DDayDelivery(
    val callback: (EduDDayGetResponse?) -> Unit,
    val dDayData: EduDDayGetResponse?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke(this.dDayData)
    }
}
