/*
 * Click listener for the login chooser. Mode 0 forwards to the listener's email login, if a
 * listener is set. Any other mode opens the URL from a string resource with an ACTION_VIEW intent.
 */
package app.passwordinput

import android.content.Intent
import android.net.Uri
import android.view.View
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout
import com.belvirix.flexcilnote.edu.R

internal class LoginChooserClickListener(
    val layout: BelvirixEduLoginChooserLayout,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> layout.actionListener?.onEmailLogin()
            else -> {
                val context = layout.resources
                val url = context.getString(R.string.edu_try_getfreelicense_url) ?: "https://www.notes-app.example/ko/education/"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // The intent has no new-task flag, so the layout's context must be an Activity for
                // this start.
                layout.context.startActivity(intent)
            }
        }
    }
}
