/*
 * Builds the Sconn account detail page: once inflated, it fills in the account text and wires the
 * close, back, change password, delete account and logout controls. Close, back and logout dismiss
 * the enclosing SlideUpContainerLayout. Change password and delete account build a fresh layout,
 * take its popover container and hand it to slideActionController to slide in. The nested listener
 * classes keep a reference to this layout, so they can hide that page again through the same
 * controller and reach loadingView. A password change first checks the active network, then runs
 * on an IO coroutine.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import auth.LoginProvider
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import app.control.ViewMetrics
import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listener.Toggleable

/**
 * Detail screen for a Sconn account. Shows the account and offers change password,
 * delete account and logout actions.
 */
class SettingSconnAccountDetailLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), Toggleable {

    interface ActionListener {
    }

    /**
     * Found in onFinishInflate. The back, close and logout buttons and interceptBackPress all act
     * through it, so they do nothing, or return false, when id_slideup_container is missing.
     */
    var slideUpContainer: SlideUpContainerLayout? = null
    /**
     * Must be set, through setSlideActionController or this field, before change password or
     * delete account is tapped. While it is null, those taps build their layouts but show nothing.
     */
    @JvmField
    var slideActionController: SlideActionController? = null
    /**
     * Made visible by ChangePasswordListener just before the IO coroutine starts. It is null when
     * id_loading_progress is missing or is not a ViewGroup.
     */
    var loadingView: ViewGroup? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        loadingView = findViewById<View>(R.id.id_loading_progress) as? ViewGroup

        slideUpContainer = findViewById<View>(R.id.id_slideup_container) as? SlideUpContainerLayout

        // Setup Close/Back Button using ViewMetrics
        val seperator = findViewById<View>(R.id.id_seperator)
        val backButton = findViewById<View>(R.id.id_back_btn) as? ImageButton
        val closeButton = findViewById<View>(R.id.id_close_btn) as? TextView

        // Compact layouts show the separator and back button and hide the close button. Other
        // layouts do the reverse. Hiding uses INVISIBLE, which keeps the view's space, and both
        // buttons dismiss the same container.
        val isCompact = ViewMetrics.isCompactLayout()
        if (isCompact) {
            seperator?.visibility = View.VISIBLE
            backButton?.visibility = View.VISIBLE
            closeButton?.visibility = View.INVISIBLE

            backButton?.setOnClickListener {
                slideUpContainer?.dismiss()
            }
        } else {
            seperator?.visibility = View.INVISIBLE
            backButton?.visibility = View.INVISIBLE
            closeButton?.visibility = View.VISIBLE

            closeButton?.setOnClickListener {
                slideUpContainer?.dismiss()
            }
        }

        // Load and display account info
        val sconnAccountTextView = findViewById<View>(R.id.id_sconn_account) as? TextView
        val context = context
        val authInfo = EduClient.loadAuthInfo(context)
        // Shows the stored auth info's sessionToken, or an empty string when no auth info is
        // stored.
        sconnAccountTextView?.text = authInfo?.sessionToken ?: ""

        // Show/hide change password button based on login provider
        val changePasswordButton = findViewById<View>(R.id.id_change_password)
        // Only EMAIL-provider accounts get change password. For any other provider, or when no
        // auth info is stored, the button is GONE and takes no space.
        if (EduClient.loadAuthInfo(context)?.provider == LoginProvider.EMAIL) {
            changePasswordButton?.visibility = View.VISIBLE
        } else {
            changePasswordButton?.visibility = View.GONE
        }

        // Setup "Change Password" action
        changePasswordButton?.setOnClickListener {
            // A new layout is built on each tap, and only its id_popover_container child is shown.
            // It goes through showContent with isPopover false and animation on, which a
            // SlideUpContainerLayout controller turns into a slide in from the right with the
            // close and done buttons hidden.
            val changePwLayout = SettingSconnAccountChangePasswordLayout(context, null)
            val popoverContainerLayout = changePwLayout.findViewById<FrameLayout>(R.id.id_popover_container)

            // Inside this lambda, this is the detail layout, so the listener can later reach its
            // controller and loadingView.
            changePwLayout.setChangePasswordListener(ChangePasswordListener(this))
            popoverContainerLayout?.let { slideActionController?.showContent(it, false, true) }
        }

        findViewById<View>(R.id.id_delete_account)?.setOnClickListener {
            val cautionLayout = SettingSconnAccountDeleteCaustionLayout(context, null)
            val popoverContainerLayout = cautionLayout.findViewById<FrameLayout>(R.id.id_popover_container)

            // Uses the same showContent call as change password. Cancelling from the caution page
            // hides it again through the controller.
            cautionLayout.setDeleteCaustionListener(DeleteCautionListener(this))
            popoverContainerLayout?.let { slideActionController?.showContent(it, false, true) }
        }

        val logoutButton = findViewById<View>(R.id.id_logout_btn) as? Button
        // Logout only dismisses the slide-up container here.
        logoutButton?.setOnClickListener {
            slideUpContainer?.dismiss()
        }
    }

    fun setActionListener(listener: ActionListener?) {
    }

    fun setSlideActionController(controller: SlideActionController?) {
        this.slideActionController = controller
    }

    /**
     * Returns true when the container consumed the back press. Returns false when the container is
     * null or not visible.
     */
    override fun interceptBackPress(): Boolean {
        return slideUpContainer?.consumeBackPress() ?: false
    }

    class ChangePasswordListener(private val layout: SettingSconnAccountDetailLayout) :
        SettingSconnAccountChangePasswordLayout.ChangePasswordListener {
        override fun onBackClicked() {
            layout.slideActionController?.hide(true)
        }

        override fun onChangePasswordRequested(
            currentPw: String,
            newPw: String,
            onSuccess: () -> Unit,
            onError: (String, Int) -> Unit
        ) {
            // Check network connectivity before starting the password change.
            val cm = layout.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Counts as online only when the active network reports a Wi-Fi, cellular or Ethernet
            // transport. No active network, or null capabilities, counts as offline.
            var hasInternet = false
            val activeNetwork = cm.activeNetwork
            if (activeNetwork != null) {
                val caps = cm.getNetworkCapabilities(activeNetwork)
                hasInternet = caps != null &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                     caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                     caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
            // When offline, posts a UiTaskRunnable for this layout to the view's queue and
            // returns. The loading view stays hidden and neither callback is called here.
            if (!hasInternet) {
                layout.post(
                    UiTaskRunnable(6, layout)
                )
                return
            }
            // The loading view is shown on the calling thread before the work moves to
            // Dispatchers.IO. There, SconnAccountChangePasswordCoroutine runs as the coroutine
            // body with the layout, both passwords and both callbacks, in a new scope for each
            // request.
            layout.loadingView?.visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch(
                block = SconnAccountChangePasswordCoroutine(layout, currentPw, newPw, onSuccess, onError)
            )
        }
    }

    class DeleteCautionListener(private val layout: SettingSconnAccountDetailLayout) :
        SettingSconnAccountDeleteCaustionLayout.DeleteCaustionListener {
        override fun onCancelled() {
            layout.slideActionController?.hide(true)
        }

        override fun onDeleteConfirmed() {
        }
    }

}
