/*
 * Connects the Drive provider and hands the first listed file's name to onSuccess as the root
 * folder, after saving it in the sync settings.
 */
package app.cloudsync

import android.content.Context
import app.pdf.settings.AppSettings

class ConnectAction(
    val context: Context,
    val onSuccess: (rootFolderName: String) -> Unit,
    val onError: (errorCode: Int, serverErrorMessage: String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        FeatureFlags.cloudProvider.connect(context, {
            val rootFolderName = it.files.firstOrNull()?.name
            // No files or an empty name means there is no root folder, so it is reported as -1.
            if (rootFolderName.isNullOrEmpty()) {
                val errorCode = -1
                onError(errorCode, null)
            } else {
                AppSettings.syncSettings.setLatestGoogleDriveFolderName(rootFolderName)
                onSuccess(rootFolderName)
            }
        }, onError) {
            val errorCode = -1
            onError(errorCode, null)
        }
    }
}
