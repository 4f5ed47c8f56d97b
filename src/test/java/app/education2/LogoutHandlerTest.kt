package app.education2

import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.belvirix.flexcilnote.BelvirixNoteApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Log out (2.8): the sign-in service signs out and the stored account is forgotten. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class LogoutHandlerTest {

    @Test
    fun signOutForgetsTheAccountAndTheSession() {
        val context = RuntimeEnvironment.getApplication()
        EduTestAccounts.signIn(context, "out@school.example")
        assertTrue(EduClient.isEduAccount())
        var done = 0

        EduClient.signOut(context, { done++ }, { throw AssertionError(it) })

        assertEquals(1, done)
        assertNull(EduClient.getAuthToken(context))
        assertTrue(!EduClient.isEduAccount())
        var signedIn = true
        Amplify.Auth.fetchAuthSession(Consumer { signedIn = it.isSignedIn }, Consumer { signedIn = false })
        assertTrue(!signedIn)
    }
}
