/*
 * Sizes an account detail sheet to the screen and forwards setup calls to the single content view
 * under id_content. Every forwarding method acts only when the content has the expected type, and
 * does nothing otherwise. The three typed setContentActionListener overloads each target one sheet
 * type. The ContentAction overload adapts a single cancel/confirm pair to either the
 * delete-caution sheet or the change-password sheet. updateLayoutSize, also reached through
 * initLayout, depends on contentsLayout, which is found in onFinishInflate.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import app.control.ViewMetrics
import kotlin.math.min
import app.listener.Toggleable

class SettingSconnAccountDetailContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), Toggleable {
    var contentsLayout : ViewGroup? = null

    /**
     * The overload is chosen at compile time from the argument type. A bare null literal would be
     * ambiguous among the three nullable overloads.
     */
    fun setContentActionListener(actionListener: SettingSconnAccountDetailLayout.ActionListener?) {
        (findViewById<View>(R.id.id_content) as? ViewGroup)?.let {
            (it as? SettingSconnAccountDetailLayout)?.setActionListener(actionListener)
        }
    }

    fun setContentActionListener(actionListener: SettingSconnAccountChangePasswordLayout.ChangePasswordListener?) {
        (findViewById<View>(R.id.id_content) as? ViewGroup)?.let {
            (it as? SettingSconnAccountChangePasswordLayout)?.setActionListener(actionListener)
        }
    }

    fun setContentActionListener(actionListener: SettingSconnAccountDeleteCaustionLayout.DeleteCaustionListener?) {
        (findViewById<View>(R.id.id_content) as? ViewGroup)?.let {
            (it as? SettingSconnAccountDeleteCaustionLayout)?.let { layout ->
                layout.actionListener = actionListener
            }
        }
    }

    /** Cancel or confirm of whichever account sheet the container holds. */
    interface ContentAction {
        fun onCancel()
        fun onConfirm()

        /** The change-password sheet's request with the typed passwords; a plain confirm unless overridden. */
        fun onChangePassword(currentPw: String, newPw: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) =
            onConfirm()
    }

    /**
     * Wires [action] to the sheet in the container: a delete caution confirms by deleting, the
     * change-password flow confirms by asking for the change; back on either cancels.
     */
    fun setContentActionListener(action: ContentAction) {
        // With no else branch, content of any other type is given no listener.
        when (val content = findViewById<View>(R.id.id_content)) {
            is SettingSconnAccountDeleteCaustionLayout -> content.actionListener =
                object : SettingSconnAccountDeleteCaustionLayout.DeleteCaustionListener {
                    override fun onDeleteConfirmed() = action.onConfirm()
                    override fun onCancelled() = action.onCancel()
                }
            is SettingSconnAccountChangePasswordLayout -> content.setActionListener(
                object : SettingSconnAccountChangePasswordLayout.ChangePasswordListener {
                    override fun onBackClicked() = action.onCancel()
                    override fun onChangePasswordRequested(
                        currentPw: String,
                        newPw: String,
                        onSuccess: () -> Unit,
                        onError: (String, Int) -> Unit
                    ) = action.onChangePassword(currentPw, newPw, onSuccess, onError)
                }
            )
        }
    }

    /** Sizes the sheet to the screen before it is first shown. */
    fun initLayout() = updateLayoutSize()

    fun setSlideActionController(controller: SlideActionController?) {
        (findViewById<View>(R.id.id_content) as? ViewGroup)?.let {
            (it as? SettingSconnAccountDetailLayout)?.setSlideActionController(controller)
        }
    }

    override fun interceptBackPress(): Boolean {
        // The back press is consumed only if the content implements Toggleable and returns true.
        // In every other case this returns false.
        return ((findViewById<View>(R.id.id_content) as? ViewGroup) as? Toggleable)?.interceptBackPress() ?: false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        contentsLayout = findViewById<View>(R.id.id_contents_layout) as? ViewGroup
    }

    fun updateLayoutSize() {
        // Example with a 1080×2340 screen and a status bar of 60: this gives min(1020, 2340) =
        // 1020, so the width is 867. The next min also gives min(1020, 2280) = 1020, so the
        // minimum height is 969.
        val screenDP = min(
            ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight,
            ViewMetrics.screenSize.height
        )
        var containerWidth = (screenDP * 0.85f).toInt()
        val screenShort = min(
            ViewMetrics.screenSize.width - ViewMetrics.statusBarHeight,
            ViewMetrics.screenSize.height - ViewMetrics.statusBarHeight
        )
        var containerMinimumHeight = (screenShort * 0.95f).toInt()
        // The width is written into the existing layoutParams, so nothing changes if
        // contentsLayout or its params are null.
        contentsLayout?.layoutParams?.width = containerWidth
        contentsLayout?.minimumHeight = containerMinimumHeight
    }
    
}
