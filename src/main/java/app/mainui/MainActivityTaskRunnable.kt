/*
 * Runs one of several fixed MainActivity UI tasks, chosen by taskIndex, so a single Runnable class
 * can be posted for each of them. The index is fixed at construction, and each run performs only
 * its own branch.
 */
package app.mainui

import android.view.View
import android.widget.Toast
import app.filemanager.option.AnnotationScope
import app.documents.DocumentsFragment
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

class MainActivityTaskRunnable(
    val activity: MainActivity,
    val taskIndex: Int
) : Runnable {

    override fun run() {
        when (taskIndex) {
            0 -> {
                activity.startBelvirixUI()
            }
            1 -> {
                // processingLayout is read once, and every step uses a safe call, so a null layout
                // makes this branch do nothing.
                val processingLayout = activity.processingLayout
                processingLayout?.visibility = View.GONE
                processingLayout?.alpha = 1.0f
                processingLayout?.reset()
            }
            2 -> {
                activity.setFabVisible(true)
                // The list shows the new documents: current folder reloaded, toolbar and filter reset.
                (activity.currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, false)
                activity.updateToolbarForMode()
                (activity.currentFragment as? DocumentsFragment)?.onFilterChanged(AnnotationScope.ALL)
            }
            3 -> {
                Toast.makeText(
                    activity,
                    R.string.msg_failed_restore_to_unzip,
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                // Any index other than 0 to 3 only restores the processing layout's opacity and
                // leaves its visibility unchanged.
                activity.processingLayout?.alpha = 1.0f
            }
        }
    }
}
