package app.mainui

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.delay

// Runs after an FCM message arrives: waits briefly, then logs it.
class FcmMessageCoroutine(val activity: MainActivity) {
    suspend fun run() {
        // Waits 400 ms before logging; this suspends the coroutine and does not block the thread.
        delay(400)
        activity.log("onReceiveFCM ALL")
    }
}
