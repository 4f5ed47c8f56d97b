/*
 * Runs the callback with null, leaving the receiver without any D-Day response.
 */
package app.mypage

import kotlinx.coroutines.CoroutineScope
import response.EduDDayGetResponse

class DDayEmptyDelivery(
    val callback: (EduDDayGetResponse?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke(null)
    }
}
