package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.education2.EduClient
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import java.io.Closeable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The main screen as the settings tests drive it, against the backend and licence stand-ins: built
 * behind the licence check (which signs a stored account out), the settings panel opened from the
 * side menu's settings row.
 */
class SettingsTestScreen : Closeable {
    val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    init {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
    }

    fun startMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun openSettings(main: MainActivity): SettingLayout {
        main.findViewById<View>(R.id.id_sidemenu_setting_view)!!.performClick()
        idle()
        return shownView(main.window.decorView, SettingLayout::class.java)!!
    }

    override fun close() {
        backend.close()
        licence.close()
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until [done] holds or [timeoutMs] passes; the account calls answer on IO threads. */
        fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done() && System.currentTimeMillis() < end) {
                idle()
                Thread.sleep(20)
            }
            idle()
        }

        /** Whether [view] and all its parents are visible. */
        fun isShown(view: View): Boolean =
            generateSequence(view) { it.parent as? View }.all { it.visibility == View.VISIBLE }

        /** The shown clickable controls under [view] with no word: a text view with no text (a field: nor hint), an image view with no image. */
        fun blankControls(view: View): List<View> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { blankControls(view.getChildAt(it)) }
            !view.isClickable -> emptyList()
            view is TextView && view.text.isBlank() && view.hint.isNullOrBlank() || view is ImageView && view.drawable == null -> listOf(view)
            else -> emptyList()
        }

        /** The first view of [type] under [root] that is shown. */
        fun <T : View> shownView(root: View, type: Class<T>): T? = viewOf(root, type) { isShown(it) }

        /** The first view of [type] under [root] that [accept] takes, shown or not (pager pages, popups). */
        fun <T : View> viewOf(root: View, type: Class<T>, accept: (View) -> Boolean = { true }): T? {
            if (type.isInstance(root) && accept(root)) return type.cast(root)
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) viewOf(root.getChildAt(i), type, accept)?.let { return it }
            }
            return null
        }

        /** The activities started from [activity] since the last call, as Android would be asked to start them. */
        fun startedActivities(activity: Activity): List<Intent> =
            generateSequence { shadowOf(activity).nextStartedActivity }.toList() +
                generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
    }
}
