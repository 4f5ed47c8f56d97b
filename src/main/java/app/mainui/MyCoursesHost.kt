package app.mainui

import app.click.LoginActionListener
import app.control.ViewMetrics
import app.draroria.DreamMakersClient
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.edu.R

/**
 * The FAB's "my course" entry: the partner's course list in the main screen's slide-up. The list
 * loads as soon as it is inflated and needs the stored login, so without one the login panel
 * comes first and hands on to the list once it has slid out.
 */
class MyCoursesHost(private val activity: MainActivity) : LoginActionListener {

    fun open() {
        if (DreamMakersClient.getAccessToken(activity) == null) {
            val login = activity.getSlideUpView(R.layout.product_dreammakers_login_layout) as? DMCLoginLayout ?: return
            login.setLoginActionListener(this)
            activity.showSlideUpView(login, false)
        } else {
            showCourseList()
        }
    }

    override fun onLoggedIn() = showCourseList()

    private fun showCourseList() {
        val list = activity.getSlideUpView(R.layout.product_dreammakers_courselist_layout) as? DMCCourseListLayout ?: return
        list.slideActionController = activity.slideUpContainer
        list.setCompactUI(ViewMetrics.isCompactLayout())
        activity.showSlideUpView(list, false)
    }
}
