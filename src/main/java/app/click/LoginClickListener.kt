/*
 * Handles two login-screen clicks, chosen by variant. Variant 0 checks the user ID and password
 * fields of the login layout. If a field is empty, it shows a message and focuses that field. Only
 * when both fields have text does it show the progress layout and start the login request on an IO
 * coroutine. Any other variant inflates a find-password layout, registers the login layout as its
 * action listener and adds it as a child.
 */
package app.click

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginClickListener(
    private val owner: DMCLoginLayout,
    private val variant: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val host = owner
        when (variant) {
            0 -> {
                // If either field is missing or is not an EditText, the click is dropped without
                // any message.
                val idView = host.findViewById<View>(R.id.id_edittext_userid) as? EditText ?: return
                val passwordView = host.findViewById<View>(R.id.id_edittext_password) as? EditText ?: return
                val userId = idView.text.toString()
                val password = passwordView.text.toString()
                val idEditText = host.findViewById<View>(R.id.id_edittext_userid) as? EditText

                var isValid = true

                // An empty ID is focused with all its text selected. isValid then becomes false,
                // so the password check below is skipped and only one message is shown.
                if (userId.isEmpty()) {
                    host.showErrorMessage(host.context.getString(R.string.dmc_msg_login_input_id))
                    idEditText?.requestFocus()
                    idEditText?.setSelection(0, idEditText.text.length)
                    isValid = false
                } else if (!TextUtils.isEmpty(userId)) {

                } else {
                    host.showErrorMessage(host.context.getString(R.string.dmc_msg_login_input_email))
                    idEditText?.setSelection(idEditText.text.length)
                    isValid = false
                }

                if (isValid && password.isEmpty()) {
                    host.showErrorMessage(host.context.getString(R.string.dmc_msg_login_input_pass))
                    val passwordEditText =
                        host.findViewById<View>(R.id.id_edittext_password) as? EditText
                    passwordEditText?.requestFocus()
                    passwordEditText?.setSelection(0, passwordEditText.text.length)
                    isValid = false
                }

                if (isValid) {
                    host.progressLayout?.visibility = View.VISIBLE
                    // The scope exists only for this click and is never stored, so nothing here
                    // cancels the launched request.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch(
                        block = LoginRequestCoroutine(
                            host = host,
                            userId = userId,
                            password = password,
                            passwordEditText = passwordView
                        )
                    )
                }
            }

            else -> {
                val inflater = LayoutInflater.from(host.context)
                // Each click inflates a fresh layout, using the login layout for layout params
                // without attaching it, then adds it explicitly and replaces the earlier
                // findPasswordLayout reference.
                host.findPasswordLayout = inflater.inflate(
                    R.layout.product_dreammakers_webview_layout,
                    host,
                    false
                ) as DMCFindPasswordLayout
                host.findPasswordLayout?.setOnFindActionListener(host)
                host.addView(host.findPasswordLayout)
            }
        }
    }
}
