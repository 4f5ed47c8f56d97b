/*
 * Requests D-day info from EduClient and routes success, error and failure through three
 * receivers, each wrapping the same onComplete callback.
 */
package app.mypage

import android.content.Context
import app.education2.EduClient
import response.EduDDayGetResponse

suspend fun DDayDataCoroutine(
    context: Context,
    onComplete: (EduDDayGetResponse?) -> Unit
) {
    EduClient.getDDayInfo(
        context,
        DDayDataReceiver(onComplete),
        DDayErrorReceiver(onComplete),
        DDayFailureReceiver(onComplete),
        false
    )
}
