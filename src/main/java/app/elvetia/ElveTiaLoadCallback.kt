/*
 * Handles a successful list request by storing the returned contents and then running the
 * completion step on the main dispatcher.
 */
package app.elvetia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.ElveTiaListResponse

class ElveTiaLoadCallback(val onComplete: () -> Unit) : (ElveTiaListResponse) -> Unit {
	override fun invoke(result: ElveTiaListResponse) {
		// Null contents leave the stored list unchanged, but the completion step still runs.
		result.contents?.let { list ->
			ElveTiaCategoryStore.setElveTiaList(list)
		}
		CoroutineScope(Dispatchers.Main).launch(block = EduElveTiaListCompleteLambda(onComplete))
	}
}
