/*
 * Popup with two switches that turn searching of main text and of text boxes on or off. Each
 * switch starts from AppConfig.settingsSnapshot, writes its change back through AppConfig and then
 * calls the listener's onAction. With both off, the panel's performSearch adds its title row but
 * schedules no search.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Switch

import com.belvirix.flexcilnote.edu.R

import app.listener.SimpleCallback

class SearchOptionBallonLayout constructor(
    context: Context,
    attrs: AttributeSet?
    ) : LinearLayout(context, attrs) {

    companion object {
        const val DEFAULT_VALUE = 0
    }
    private var maintextSwitch: Switch? = null

    var searchFilterListener: SimpleCallback? = null
        set(value) {
            field = value
        }

    private var textboxSwitch: Switch? = null
    override fun onFinishInflate() {
        super.onFinishInflate()
        // isChecked is set before a listener is attached, so the starting value neither writes
        // back to AppConfig nor calls onAction.
        maintextSwitch = findViewById<Switch?>(R.id.id_search_option_maintext_enable)?.apply {

            isChecked = app.pdf.settings.AppConfig.settingsSnapshot.searchingText
        }
        maintextSwitch?.setOnCheckedChangeListener { _, checked ->
            app.pdf.settings.AppConfig.setSearchingText(checked)
            // The panel searches its text again with the new option.
            searchFilterListener?.onAction()
        }
        textboxSwitch = findViewById<Switch?>(R.id.id_search_option_textbox_enable)?.apply {
            isChecked = app.pdf.settings.AppConfig.settingsSnapshot.searchingAnno
        }
        // Text boxes map to the searchingAnno setting, the second option performSearch checks.
        textboxSwitch?.setOnCheckedChangeListener { _, checked ->
            app.pdf.settings.AppConfig.setSearchingAnno(checked)
            searchFilterListener?.onAction()
        }


    }

    fun setListener(searchFilterListener: SimpleCallback) {
        this.searchFilterListener = searchFilterListener

    }

}
