/*
 * Loads template data in a fixed order: sub-categories, favorites, custom templates, then the main
 * templates, with the last two given the activity.
 */
package com.belvirix.flexcilnote

import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import kotlinx.coroutines.CoroutineScope

internal class TemplateLoadCoroutine(
        private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loadTemplates: () -> Unit = {
            TemplateSubCategoryDataController.load()
            TemplateFavoriteDataController.load()
            TemplateCustomDataController.load(activity)
            TemplateDataController.load(activity)
        }
        // The lambda runs synchronously and has no suspension point, so the calling thread stays
        // busy until all four loads finish.
        loadTemplates()
    }
}
