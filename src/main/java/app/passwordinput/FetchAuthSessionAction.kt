/*
 * Callback given a SignInResult. It builds the success, failure and error actions bound to the
 * adapter and activity, then asks Amplify Auth to fetch the session. SessionTokenConsumer receives
 * all three actions, and AuthErrorConsumer receives the error action.
 */
package app.passwordinput

import android.app.Activity
import com.amplifyframework.core.Amplify
import auth.AuthErrorConsumer
import auth.SessionTokenConsumer
import auth.SignInResult
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPagerAdapter

internal class FetchAuthSessionAction(
    val owner: EduPagerAdapter,
    val activity: Activity,
) : Function1<SignInResult, Unit> {

    override fun invoke(cognitoAuthInfo: SignInResult) {
        // The success action keeps this sign-in result, so its session reaches the saved profile.
        val authSuccessAction = AuthSuccessAction(owner, cognitoAuthInfo, activity)
        val authFailedAction = AuthFailedAction(owner, activity)
        val authErrorAction = AuthErrorAction(owner, activity)

        Amplify.Auth.fetchAuthSession(
            SessionTokenConsumer(owner.context, authFailedAction, authErrorAction, authSuccessAction),
            AuthErrorConsumer(0, authErrorAction),
        )
    }
}
