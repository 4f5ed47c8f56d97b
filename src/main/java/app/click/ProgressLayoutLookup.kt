/*
 * Each call looks up the find-password progress layout inside the given layout and returns null if
 * it is not found.
 */
package app.click

import android.view.ViewGroup
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.edu.R

class ProgressLayoutLookup(private val layout: DMCFindPasswordLayout) :
    () -> ViewGroup? {
    override fun invoke(): ViewGroup? {
        return layout.findViewById<ViewGroup>(R.id.find_password_progress_layout)
    }
}
