/*
 * Popup of three scope buttons for the search panel. Each tap writes the scope to the global
 * AppConfig.currentScope and reports an index to the dismiss listener: 0 for ALL, 1 for PDFS, 2
 * for NOTES. The panel's own filterType isn't touched here; its label changes only after
 * setFilterType and updateFilterText.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import com.belvirix.flexcilnote.edu.R

import app.listener.PopupDismissListener

class SearchFilterBallonLayout constructor(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    var searchFilterListener: PopupDismissListener? = null
        set(value) {
            field = value
        }


    /**
     * A button missing from the layout is skipped by the safe call and its scope can't be chosen.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<Button>(R.id.id_search_filter_all)?.setOnClickListener {
            app.pdf.settings.AppConfig.currentScope = app.filemanager.option.AnnotationScope.ALL
            searchFilterListener?.onItemSelectedAndDismiss(0)
        }
        findViewById<Button>(R.id.id_search_filter_pdfs)?.setOnClickListener {
            app.pdf.settings.AppConfig.currentScope = app.filemanager.option.AnnotationScope.PDFS
            searchFilterListener?.onItemSelectedAndDismiss(1)
        }
        findViewById<Button>(R.id.id_search_filter_notes)?.setOnClickListener {
            app.pdf.settings.AppConfig.currentScope = app.filemanager.option.AnnotationScope.NOTES
            searchFilterListener?.onItemSelectedAndDismiss(2)
        }
    }

    /**
     * With no listener set, a tap still changes the scope but no dismiss call is made.
     */
    fun setListener(searchFilterListener: PopupDismissListener) {
        this.searchFilterListener = searchFilterListener
    }

}
