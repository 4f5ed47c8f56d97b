/*
 * Holds the name field of the account-name popup and wires confirm and cancel to shared click
 * listeners built with this layout. The modal controller and the name listener sit in public
 * fields. The modal container hands in the controller when it adds the page.
 */
package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import app.modal.ModalContent
import app.popup2.DeleteClickListener
import app.popup2.ModalController
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R

/** Modal popup that edits the name shown for the education account on My Account. */
class EditAccountNameLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent {

    /** Told the typed name when the user confirms. */
    interface AccountNameListener {
        fun onAccountNameConfirmed(accountName: String)
    }

    @JvmField var modalController: ModalController? = null
    @JvmField var actionListener: AccountNameListener? = null
    var accountNameEditText: EditText? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        accountNameEditText = findViewById(R.id.id_account_name_edit)
        // This is the reverse of the date picker. Here confirm goes to DeleteClickListener and
        // cancel to TargetClickListener.
        findViewById<View>(R.id.id_confirm)?.setOnClickListener(DeleteClickListener(this, 3))
        findViewById<View>(R.id.id_cancel)?.setOnClickListener(TargetClickListener(25, this))
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    fun setActionListener(listener: AccountNameListener?) {
        actionListener = listener
    }

    fun setAccountName(name: String) {
        accountNameEditText?.setText(name)
        // Selecting at name.length puts the cursor after the last character, so typing continues
        // the name. An empty name leaves the cursor at 0.
        accountNameEditText?.setSelection(name.length)
    }
}
