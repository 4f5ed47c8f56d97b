/*
 * Callback run with the fetched user info and an optional account response. It builds a
 * UserProfile from these and the session of the sign-in result it was created with. It saves that
 * profile through EduClient, then asks EduClient to update the active domain info, with
 * LoginResultHandler as the result handler.
 */
package app.passwordinput

import android.app.Activity
import app.education2.EduClient
import auth.SignInResult
import auth.UserInfo
import auth.UserProfile
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPagerAdapter
import com.belvirix.flexcilnote.derivedproduct.education.ui.LoginResultHandler
import response.BelvirixSconnUserAccountResponse

internal class AuthSuccessAction(
    val owner: EduPagerAdapter,
    val cognitoAuthInfo: SignInResult,
    val activity: Activity,
) : Function2<UserInfo, BelvirixSconnUserAccountResponse?, Unit> {

    override fun invoke(fetchAuthInfo: UserInfo, response: BelvirixSconnUserAccountResponse?) {
        val userInfo = UserProfile().apply {
            userId = fetchAuthInfo.userId
            email = fetchAuthInfo.email
            refreshToken = fetchAuthInfo.name
            session = cognitoAuthInfo.session
            // A null response leaves organization and level null.
            organization = response?.organization
            level = response?.level
        }

        // The profile is saved before the domain update starts.
        EduClient.saveAuthInfo(owner.context, userInfo)

        val loginHandler = LoginResultHandler(owner, activity)
        // The string and error callbacks passed here are the no-op actions, which drop what they
        // receive.
        EduClient.updateActiveDomainInfo(
            owner.context,
            userInfo,
            loginHandler,
            NoOpStringAction,
            NoOpErrorAction,
        )
    }
}
