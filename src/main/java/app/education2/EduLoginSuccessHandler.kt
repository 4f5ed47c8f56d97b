/*
 * Ignores the Boolean it receives and runs elveTiaCategoryFetch with the stored context and
 * callbacks on an IO-dispatcher coroutine.
 */
package app.education2

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduElveTiaCategoryResponse

class EduLoginSuccessHandler(
    private val context: Context,
    private val onSuccess: (EduElveTiaCategoryResponse) -> Unit,
    private val onError: (String) -> Unit,
    private val onFailure: (String) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Each call creates a fresh scope, so the job is not tied to any caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            elveTiaCategoryFetch(context, onSuccess, onError, onFailure)
        }
    }
}
