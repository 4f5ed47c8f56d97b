// Kept out of the build (excluded-sources.txt): kind 0 of DeferredTask, another version's restore
// from a backup file; it launches RestoreFromBackupCoroutine, which no file of the tree has (the app
// restores through MainActivity.showRestoreProgress and RestoreBackupTask).
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The unreached kind of [DeferredTask], as it stood in it. */
internal class DeferredTaskOtherParts(backupFilePath: String, mainActivity: MainActivity, str: String?, restoreTempRootDir: String) : Runnable {
    private val kind: Int
    private val text: String
    private val firstArg: Any?
    private val secondArg: Any?
    private val thirdArg: Any?

    init {
        kind = 0; text = backupFilePath; thirdArg = mainActivity; firstArg = str; secondArg = restoreTempRootDir
    }

    override fun run() {
        when (kind) {
            0 -> {
                val mainActivity = thirdArg as MainActivity
                val s = firstArg as String?
                val restoreTempRootDir = secondArg as String
                CoroutineScope(Dispatchers.IO).launch(block = RestoreFromBackupCoroutine(mainActivity, text, s, restoreTempRootDir, null))
            }
        }
    }
}
