/*
 * Shows the signed-in account in a slide-up settings sheet and forwards its actions to an
 * ActionListener. After inflation, onFinishInflate chooses a back or a close button by layout
 * size, fills the account text from stored auth info, and shows the change-password row only for
 * email sign-ins. Delete and logout taps call into actionListener, so it must be set before those
 * taps do anything. updateAccountView shows or hides the premium-only rows, and refreshes the
 * account first when the premium flag is missing. The nested classes connect the change-password,
 * delete-caution and edit-name popups back to this layout and its loadingProgress.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.network.AccountNameResolver
import app.click2.DelayedClickAction
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.LayoutTaskRunnable
import auth.LoginProvider
import com.amplifyframework.devmenu.ScreenClickListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.EditAccountNameLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.ErrorCallback
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SuccessCallback
import app.control.ViewMetrics
import app.education2.EduClient
import app.editor.keyboard.ClickDispatcher as ClickHandler
import app.listener.SettingMyAccountActionClickListener
import app.listener.SettingMyAccountClickListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The two-argument constructor is the one used for XML inflation, so child views are only looked
 * up in onFinishInflate, once they exist.
 */
class SettingMyAccountLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // 이벤트 콜백 리스너
    interface ActionListener {
        /**
         * Implementers only need these three methods, because each default below passes its call
         * to one of them.
         */
        fun onSignOutClicked()
        fun onDeleteAccountClicked()
        fun onChangePasswordClicked()

        // The names the log-out button and the account click listeners call the same requests by.
        fun onLogoutClicked() = onSignOutClicked()
        fun onSignOutRequested() = onSignOutClicked()
        fun onDeleteAccountRequested() = onDeleteAccountClicked()
        fun onOpenChangePassword() = onChangePasswordClicked()
    }

    /**
     * Starts as null, and every tap handler calls it with ?. so a tap before assignment does
     * nothing.
     */
    var actionListener: ActionListener? = null

    @JvmName("assignActionListener")
    fun setActionListener(listener: ActionListener?) {
        actionListener = listener
    }

    /**
     * Renamed for the same reason: the modalPopupContainer var generates its own
     * setModalPopupContainer.
     */
    @JvmName("assignModalPopupContainer")
    fun setModalPopupContainer(container: WeakReference<ModalPopupContainerLayout>?) {
        modalPopupContainer = container
    }
    
    // SlideActionController 참조
    var slideActionController: SlideActionController? = null
    
    // ModalPopupContainerLayout 참조
    var modalPopupContainer: WeakReference<ModalPopupContainerLayout>? = null
    
    // XML 뷰 필드
    var loadingProgress: ViewGroup? = null
    var slideUpContainer: SlideUpContainerLayout? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The as? casts leave a field null, rather than throwing, when the id is missing or the
        // view has another type.
        loadingProgress = findViewById<View>(R.id.id_loading_progress) as? ViewGroup
        
        slideUpContainer = findViewById<View>(R.id.id_slideup_container) as? SlideUpContainerLayout

        val separator = findViewById<View>(R.id.id_seperator)
        val backBtn = findViewById<View>(R.id.id_back_btn) as? ImageButton
        val closeBtn = findViewById<View>(R.id.id_close_btn) as? TextView

        // Compact layouts get the separator and back button; other layouts get the close button.
        // INVISIBLE hides the unused control but keeps its space in the layout.
        if (ViewMetrics.isCompactLayout()) {
            separator?.visibility = View.VISIBLE
            backBtn?.visibility = View.VISIBLE
            closeBtn?.visibility = View.INVISIBLE
            backBtn?.setOnClickListener(
                SettingMyAccountClickListener(this, 0)
            )
        } else {
            separator?.visibility = View.INVISIBLE
            backBtn?.visibility = View.INVISIBLE
            closeBtn?.visibility = View.VISIBLE
            closeBtn?.setOnClickListener(
                SettingMyAccountActionClickListener(this, 0)
            )
        }

        val sconnAccountView = findViewById<View>(R.id.id_sconn_account) as? TextView
        // With no stored auth info, the view's text is set to an empty value instead of keeping
        // its XML text.
        val sconnAccountId = EduClient.loadAuthInfo(context)?.sessionToken ?: ""
        sconnAccountView?.text = sconnAccountId

        val changePwBtn = findViewById<View>(R.id.id_change_password)
        val accountNameView = findViewById<View>(R.id.id_account_name) as? TextView
        accountNameView?.text = AccountNameResolver.getAccountName(context)
        (findViewById<View>(R.id.id_edit_account_name) as? ImageView)?.setOnClickListener(
        ScreenClickListener(this, 9, accountNameView)
)

        // The provider is null when no auth info is stored, and null is not EMAIL, so the row is
        // hidden in that case too. GONE removes the row from the layout.
        if (EduClient.loadAuthInfo(context)?.provider == LoginProvider.EMAIL) {
            changePwBtn?.visibility = View.VISIBLE
        } else {
            changePwBtn?.visibility = View.GONE
        }

        // The listener is attached even when the row is GONE, but a GONE view gets no taps.
        changePwBtn?.setOnClickListener(
            DelayedClickAction(16, this)
        )
        findViewById<View>(R.id.id_delete_account)?.setOnClickListener { actionListener?.onDeleteAccountClicked() }
        (findViewById<View>(R.id.id_logout_btn) as? Button)?.setOnClickListener {
            actionListener?.onLogoutClicked()
        }

        // Runs last, after all other views are found, to set the premium rows.
        updateAccountView()
    }

    /** Same as [updateAccountView], as the account toggle callback names it. */
    fun updateAccountInfo() = updateAccountView()

    fun updateAccountView() {
        val info = EduClient.loadAuthInfo(context)
        val isPremium = info?.isPremium

        // A null here covers two cases: no auth info at all, and auth info without a premium flag.
        if (isPremium == null) {
            // Account info is missing: refresh the session, then update the views again.
            EduClient.refreshAccount(
                context = context,
                callback = {
                    updateAccountView()
                },
                errCallback = { _, _ -> }
            )
            return
        }

        val premiumText = findViewById<View>(R.id.id_manager_account_text) as? TextView
        premiumText?.visibility = if (isPremium) View.VISIBLE else View.GONE

        val manageLicense = findViewById<View>(R.id.id_manage_license) as? FrameLayout
        // The listener is set again on every update, replacing the one from the previous call.
        manageLicense?.setOnClickListener(ClickHandler(20, this))
        manageLicense?.visibility = if (isPremium) View.VISIBLE else View.GONE
    }

    /**
     * Here "context" is the layout, not an Android Context, so context.context is the layout's
     * Context.
     */
    class ChangePasswordCallbacks(private val context: SettingMyAccountLayout) : SettingSconnAccountChangePasswordLayout.ChangePasswordListener {
        override fun onChangePasswordRequested( currentPw: String, newPw: String, onSuccess: SuccessCallback,
            onError: ErrorCallback
        ) {
            // 네트워크 연결 여부 확인 (Wi-Fi, 셀룰러, 이더넷)
            val connectivityManager = context.context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkCapabilities = if (network != null) connectivityManager.getNetworkCapabilities(network) else null
            // The device counts as online only if the active network has a Wi-Fi, cellular or
            // Ethernet transport. No active network, or no capabilities, counts as offline.
            val isNetworkAvailable = networkCapabilities != null && (networkCapabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
            if (!isNetworkAvailable) {
                // When offline, no request is made and the loading view is not shown. The runnable
                // is posted to the view's message queue.
                context.post(LayoutTaskRunnable(28, context))
            } else {
                // The loading view is shown here, on the caller's thread, before the work moves to
                // Dispatchers.IO, where views must not be touched.
                context.loadingProgress?.visibility = View.VISIBLE
                // Each request creates its own scope. The block receives both callbacks and the
                // passwords to report the outcome.
                CoroutineScope(Dispatchers.IO).launch(block = MyAccountChangePasswordCoroutine(context, currentPw, newPw, onSuccess, onError, null))
            }
        }
        override fun onBackClicked() {
            TODO("Not yet implemented")
        }
    }

    /**
     * Confirming goes through onDeleteAccountRequested, which by default calls
     * onDeleteAccountClicked. Cancelling does nothing here.
     */
    class DeleteCautionListener(private val context: SettingMyAccountLayout) : SettingSconnAccountDeleteCaustionLayout.DeleteCaustionListener {
        override fun onDeleteConfirmed() {
            context.actionListener?.onDeleteAccountRequested()
        }
        override fun onCancelled() {

        }
    }

    // 계정 이름 저장을 처리하는 리스너 구현
    class AccountNameSaveListener(private val parentLayout: SettingMyAccountLayout, private val accountNameView: TextView?) : EditAccountNameLayout.AccountNameListener {
        override fun onAccountNameConfirmed(accountName: String) {
            val context = parentLayout.context

            try {
                // Writes the name under "accountName" in the private preferences file. apply()
                // updates the in-memory values at once and saves to disk asynchronously.
                val editor = context.getSharedPreferences("flexciledu_pref", Context.MODE_PRIVATE).edit()
                editor.putString("accountName", accountName)
                editor.apply()
            } catch (e: Exception) {
                // A failure is only printed, and the view below is refreshed anyway.
                e.printStackTrace()
            }

            // The view shows what the resolver returns, not the typed string directly.
            accountNameView?.text = AccountNameResolver.getAccountName(context)
        }
    }
}
