package app.education2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Test set-up shared by the education jobs run from the main screen. */
object EduMainScreen {
    /**
     * The main screen behind the licence check: [email] signs in, the screen is built (its onCreate
     * signs the account out again, as the licence server refuses it), then the account signs in
     * again as a returning user does. [organization] marks a school student, as the licence
     * server's account answer would.
     */
    fun open(email: String, organization: String? = null): ActivityController<MainActivity> {
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), email)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        EduTestAccounts.logIn(controller.get(), email)
        if (organization != null) {
            val profile = EduClient.loadAuthInfo(controller.get())!!
            profile.organization = organization
            EduClient.saveAuthInfo(controller.get(), profile)
        }
        online(controller.get())
        return controller
    }

    /** A Wi-Fi network, the kind of connection the download and upload checks accept. */
    fun online(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (animations included) until [done] or ten seconds have passed. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        idle()
    }

    /** The row shown at [position], after laying the list out with its current items. */
    fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /** The first view of [type] in [root]'s tree, or null. */
    fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}
