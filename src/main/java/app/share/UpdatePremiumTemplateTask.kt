/*
 * Refreshes the premium template data through TemplateDataController, as a suspend task ignoring
 * its scope.
 */
package app.share

import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import kotlinx.coroutines.CoroutineScope

class UpdatePremiumTemplateTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TemplateDataController.updatePremiumTemplate()
    }
}
