/*
 * Dispatches side menu view clicks on an action code fixed at construction. Code 0 opens the
 * my-page fragment, 1 switches the layout to the favorite tab, and 2 starts a feedback email. Code
 * 3 and every other code open the docs fragment. Fragment requests go through the layout's
 * listener and are skipped when it is null.
 */
package app.listeners2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.view.View
import app.mainui.FragmentType
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout

class SideMenuViewClickListener(@JvmField val menuLayout: SideMenuLayout,
    @JvmField val action: Int): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout: SideMenuLayout = this.menuLayout
        when (this.action) {
            0 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_MYPAGE
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
            1 -> {
                layout.currentTab = SideMenuLayout.SideMenuTab.FAVORITE
                layout.updateTabSelection()
            }
            2 -> {
                // The subject joins the device model, the OS release name, the numeric SDK level
                // and a fixed string. For SDK level 34, the %d part reads "SDK 34".
                val subject: String = String.format(
                    "NoteApp Android Feedback %s Android %s, SDK %d / %s", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "1.3.1.0")
                val array = arrayOf("support@mail.example")
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_EMAIL, array)
                // The body is ten blank lines followed by the subject.
                val text = "\n\n\n\n\n\n\n\n\n\n$subject"
                intent.putExtra(Intent.EXTRA_TEXT, text)
                // Sets the type to message/rfc822, the MIME type for an email message.
                intent.type = "message/rfc822"
                // If no app accepts the intent, the exception is swallowed and the click does
                // nothing.
                try {
                    layout.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
            3 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_DOCS
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
            else -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_DOCS
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
        }
    }

}
