package app.education2

import com.belvirix.flexcilnote.BelvirixNoteApplication
import example.edu.api.EduBackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Delete account: an unreachable backend keeps the account (the screen-level run is in SettingMyAccountLayoutTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class DeleteUserAccountTaskTest {
    private val backend = EduBackendStandIn().start()
    private val context by lazy { RuntimeEnvironment.getApplication() }
    private val email = "leaver@school.example"

    @After
    fun tearDown() {
        // The test has already closed the backend, so a second close is wrapped to keep its
        // exception from masking the test's result.
        runCatching { backend.close() }
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
    }

    private fun signIn() {
        EduTestAccounts.signIn(context, email)
        backend.addAccount(email)
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
    }

    @Test
    fun unreachableBackendReportsAnErrorAndKeepsTheAccount() = runBlocking {
        signIn()
        val token = EduClient.getAuthToken(context)!!
        // Closed only after the token is read, so only the delete request meets the dead server.
        backend.close()
        var deleted: Boolean? = null
        val errors = ArrayList<String>()

        deleteUserAccountTask(token, { errors.add("failure: $it") }, context, { errors.add(it) }, email, { deleted = it })

        assertEquals(1, errors.size)
        assertTrue(!errors[0].startsWith("failure"))
        assertNull(deleted)
        assertEquals(token, EduClient.getAuthToken(context))
    }
}
