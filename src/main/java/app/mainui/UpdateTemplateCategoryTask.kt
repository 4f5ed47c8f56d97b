/*
 * Fetches user info through EduClient and passes three handlers that each finish by calling the
 * same onComplete. A received template category is saved and flagged for refresh. A failure or
 * error message is shown in a toast launched on the main thread. onComplete runs on whatever
 * thread EduClient invokes the handler from.
 */
package app.mainui

import android.app.Activity
import android.content.SharedPreferences
import app.education2.EduClient
import app.premium2.PremiumCategoryTemplate
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategory
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateTemplateCategoryTask(
    private val activity: MainActivity,
    private val onComplete: () -> Unit
) {
    /**
     * run() only starts the fetch. Completion is signaled by whichever handler EduClient invokes.
     */
    suspend fun run() {
        val onFinish = onComplete
        val onSaveTemplateSubCategory: (PremiumCategoryTemplate) -> Unit =
            TemplateSavedHandler(activity, onFinish)
        val onReceiveResponse: (String) -> Unit =
            TemplateFailureHandler(activity, onFinish)
        val onReceiveError: (String) -> Unit =
            TemplateErrorHandler(activity, onFinish)
        EduClient.fetchUserInfo(
            activity,
            onSaveTemplateSubCategory,
            onReceiveResponse,
            onReceiveError
        )
    }

    class TemplateSavedHandler(
        private val activity: MainActivity,
        private val onDone: () -> Unit
    ) : (PremiumCategoryTemplate) -> Unit {
        override fun invoke(premiumTemplate: PremiumCategoryTemplate) {
            val templateSubCategory = TemplateSubCategory(premiumTemplate)
            // The category is saved before the refresh flag is set in "belvirix_settings", so
            // readers that see the flag find the new data.
            TemplateSubCategoryDataController.saveTemplateSubCategory(templateSubCategory)
            val prefs: SharedPreferences =
                activity
                    .getSharedPreferences(
                        "belvirix_settings",
                        Activity.MODE_PRIVATE
                    )
            TemplateSubCategoryDataController.setDataNeedRefresh(prefs)
            // onDone runs only after both the save and the refresh flag are done.
            onDone()
        }
    }

    class TemplateFailureHandler(
        private val activity: MainActivity,
        private val onDone: () -> Unit
    ) : (String) -> Unit {
        override fun invoke(message: String) {
            CoroutineScope(Dispatchers.Main).launch {
                TemplateCategoryToastCoroutine(activity, message).run()
            }
            // onDone is called as soon as the toast coroutine is launched, without waiting for the
            // toast to appear on the main thread.
            onDone()
        }
    }

    class TemplateErrorHandler(
        private val activity: MainActivity,
        private val onDone: () -> Unit
    ) : (String) -> Unit {
        /**
         * This mirrors TemplateFailureHandler and differs only in the toast coroutine it launches.
         */
        override fun invoke(message: String) {
            CoroutineScope(Dispatchers.Main).launch {
                TemplateCategoryAltToastCoroutine(activity, message).run()
            }
            onDone()
        }
    }
}
