/*
 * Ignores the Boolean it receives and runs dDayInfoSuspendLambda with the stored context, request
 * and callbacks on an IO-dispatcher coroutine.
 */
package app.education2

import android.content.Context
import app.braroLia.EduDDayPostRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailCheckSuccessHandler(
    private val context: Context,
    private val request: EduDDayPostRequest,
    private val onSuccess: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
    private val onFailure: (String) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Each call creates a fresh scope, so the job is not tied to any caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            dDayInfoSuspendLambda(context, request, onSuccess, onError, onFailure)
        }
    }
}
