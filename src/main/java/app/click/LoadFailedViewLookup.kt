/*
 * Each call looks up the load-failed text view inside the given find-password layout and returns
 * null if it is not found.
 */
package app.click

import android.widget.TextView
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.edu.R

class LoadFailedViewLookup(private val layout: DMCFindPasswordLayout) :
    () -> TextView? {
    override fun invoke(): TextView? {
        return layout.findViewById(R.id.tv_load_failed)
    }
}
