/*
 * Offers four sort buttons, two for name and two for remaining expiry, whose selected state
 * follows the sort type stored in AppSettings. Each click stores its own type, refreshes all four
 * buttons and calls refreshFabState on the callback if the weak reference still holds one.
 * onFinishInflate ends with updateSelectedStates, so the buttons match the stored setting when
 * first shown.
 */
package com.belvirix.flexcilnote.filemanager.download

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

import com.belvirix.flexcilnote.edu.R

import java.lang.ref.WeakReference

import app.elvetia.RefreshCallback
import app.pdf.settings.AppSettings
import app.filemanager.option.AnalyticsEvent as EBPDocumentSortType

class DownloadableSortFilterBallonLayout(context: Context, attributeSet: AttributeSet?): LinearLayout(context, attributeSet) {

    /**
     * A WeakReference does not keep the callback reachable. Once it is unset or cleared, clicks
     * still save the sort type and refresh the buttons, but nothing else is told.
     */
    var sortFilterListener: WeakReference<RefreshCallback>? = null

    private var nameUpButton: Button? = null
    private var nameDownButton: Button? = null
    private var expireUpButton: Button? = null
    private var expireDownButton: Button? = null

    /**
     * Reads the stored type again for each button. A button is selected only when the stored type
     * equals its own value, so a type none of them uses leaves all four unselected.
     */
    fun updateSelectedStates() {
        nameUpButton?.isSelected = AppSettings.getContentDownloadSortType() == EBPDocumentSortType.NAME_U
        nameDownButton?.isSelected = AppSettings.getContentDownloadSortType() == EBPDocumentSortType.NAME_D
        expireUpButton?.isSelected = AppSettings.getContentDownloadSortType() == EBPDocumentSortType.EXPIRE_REMAIN_U
        expireDownButton?.isSelected = AppSettings.getContentDownloadSortType() == EBPDocumentSortType.EXPIRE_REMAIN_D
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A button missing from the layout stays null and gets no listener, while
        // updateSelectedStates skips it.
        nameUpButton = findViewById<Button?>(R.id.id_sort_name_u)?.apply {
            this.setOnClickListener {
                // The setting is written before the buttons are refreshed and the callback is
                // told, so both already see the new sort type.
                AppSettings.setContentDownloadSortType(EBPDocumentSortType.NAME_U)
                updateSelectedStates()
                sortFilterListener?.get()?.refreshFabState()
            }
        }
        nameDownButton = findViewById<Button?>(R.id.id_sort_name_d)?.apply {
            this.setOnClickListener {
                AppSettings.setContentDownloadSortType(EBPDocumentSortType.NAME_D)
                updateSelectedStates()
                sortFilterListener?.get()?.refreshFabState()
            }
        }
        expireUpButton = findViewById<Button?>(R.id.id_sort_avaiable_u)?.apply {
            this.setOnClickListener {
                AppSettings.setContentDownloadSortType(EBPDocumentSortType.EXPIRE_REMAIN_U)
                updateSelectedStates()
                sortFilterListener?.get()?.refreshFabState()
            }
        }
        expireDownButton = findViewById<Button?>(R.id.id_sort_avaiable_d)?.apply {
            this.setOnClickListener {
                AppSettings.setContentDownloadSortType(EBPDocumentSortType.EXPIRE_REMAIN_D)
                updateSelectedStates()
                sortFilterListener?.get()?.refreshFabState()
            }
        }
        updateSelectedStates()
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }

}
