/*
 * Ignores the Boolean it receives and runs dDayInfoFetch with the stored context and callbacks on
 * an IO-dispatcher coroutine.
 */
package app.education2

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduDDayGetResponse

class SessionCheckSuccessHandler(
    private val context: Context,
    private val onSuccess: (EduDDayGetResponse) -> Unit,
    private val onError: (String) -> Unit,
    private val onFailure: (String) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Each call creates a fresh scope, so the job is not tied to any caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            dDayInfoFetch(context, onSuccess, onError, onFailure)
        }
    }
}
