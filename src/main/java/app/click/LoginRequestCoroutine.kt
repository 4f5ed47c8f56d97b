/*
 * Sends a login request through DreamMakersClient and handles its callback on the main thread. On
 * success it clears the password field, hides the keyboard, slides the layout down and hides it,
 * drops the layout's keyboard listener, hides the progress view and stores the user id in
 * preferences. On failure it clears the password, hides progress and shows the message. The class
 * can be passed as a suspend lambda taking a CoroutineScope, which just calls run.
 */
package app.click

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.edit
import app.draroria.DreamMakersClient
import app.draroria.ResultCallback
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Coroutine that performs login request via DreamMakersClient.
 */
class LoginRequestCoroutine(
    host: DMCLoginLayout,
    private val userId: String,
    private val password: String,
    passwordEditText: EditText,
) : suspend (CoroutineScope) -> Unit {
    private val layout = host
    private val editText = passwordEditText

    /** Runs the login when the caller launches this as a coroutine block. */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        DreamMakersClient.login(
            layout.context,
            userId,
            password,
            object : ResultCallback {
                override fun onSuccess(result: Any) {
                // Each callback launches on Dispatchers.Main so the view updates run on the main
                // thread, whichever thread delivers the result.
                CoroutineScope(Dispatchers.Main).launch {
                        editText.text.clear()
                        // Hide keyboard
                        layout.windowToken?.let { token ->
                            val imm = layout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(token, 0)
                        }
                        // Slide out
                        layout.animate()?.y(layout.height.toFloat())?.setDuration(layout.animationDuration)?.withEndAction {
                            layout.gonePanel()
                        }?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }?.start()
                        // Remove keyboard listener
                        layout.keyboardListener?.let { listener ->
                            listener.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener.layoutListener)
                        }
                        layout.keyboardListener = null
                        layout.progressLayout?.visibility = View.GONE
                        // Save user id
                        try {
                            // A failure to read or write preferences is only printed, so it does
                            // not undo the login UI steps already done.
                            val prefs: SharedPreferences = layout.context.getSharedPreferences("dmc_pref", Context.MODE_PRIVATE)
                            prefs.edit { putString("userid", userId) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                override fun onFailed(message: String?) {
                    CoroutineScope(Dispatchers.Main).launch {
                        editText.text.clear()
                        layout.progressLayout?.visibility = View.GONE
                        // A null message leaves the error display unchanged.
                        message?.let { layout.showErrorMessage(it) }
                    }
                }
                override fun onCancelled() {}
            }
        )
    }
}
