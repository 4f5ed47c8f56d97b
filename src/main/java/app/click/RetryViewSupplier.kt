/*
 * Lazily looks up the password layout's load-failed view, returning null when that id is absent
 * from its hierarchy.
 */
package app.click

import android.view.ViewGroup
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.edu.R

class RetryViewSupplier(
    private val layout: DMCFindPasswordLayout
) : Function0<ViewGroup?> {
    override fun invoke(): ViewGroup? = layout.findViewById(R.id.layout_load_failed)
}
