/*
 * Jobs 2 to 6 through the real ApiClient and Vault, against the backend and Keystore stand-ins:
 * authenticated requests, session renewal, failure reporting, the encrypted store and saving a
 * sign-in reply. StandInTest, their shared set-up, serves MainActivityTest too.
 */
package ir.galvinia.app

import android.content.Context
import android.util.Base64
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStore
import stubs.Backend
import java.net.InetSocketAddress
import java.security.Security

/** Installs the Keystore stand-in and points the app at a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    /**
     * A getter rather than a stored value, so every use asks Robolectric for the application of
     * the test now running.
     */
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var backend: Backend

    @Before
    fun start() {
        Security.addProvider(AndroidKeyStore())
        backend = Backend()
        // Runs before every test, so a test that points the client elsewhere, as
        // failuresCarryTheBackendsMessageAndStatus does, cannot leak that address into the next
        // one.
        System.setProperty("galvinia.api.base", backend.url)
    }

    @After
    fun stop() = backend.stop()
}

class SessionTest : StandInTest() {
    /**
     * A new Vault on every access, so reads after ApiClient's work go through a fresh instance.
     */
    private val vault get() = Vault(context)

    /**
     * Workspace 7 becomes the "7" that later tests expect under organization.
     */
    private fun signIn() = vault.save(backend.signIn("sara", "سارا", "رضایی", 7))

    /**
     * Returns the thrown ApiFailure so its message and status can be checked; any other outcome
     * fails the test.
     */
    private fun failure(block: () -> Unit) = assertThrows(ApiFailure::class.java, block)

    @Test
    fun requestSendsTheSessionAndWrapsLists() {
        signIn()
        // The backend strips exactly "/api/v1/" and answers anything but "jobs/" with 404, so this
        // leading slash must not reach it doubled.
        val created = ApiClient(context).request("/jobs/", "POST", JSONObject().put("title", "نقشه"))
        assertEquals("نقشه", created.getString("title"))
        val listed = ApiClient(context).request("jobs/")
        // The backend replies {"ok":true,"data":[job],"meta":{"total":1}}; the test expects
        // items[0] and pagination.total 1, so ApiClient must reshape list replies.
        assertEquals(created.getInt("id"), listed.getJSONArray("items").getJSONObject(0).getInt("id"))
        assertEquals(1, listed.getJSONObject("pagination").getInt("total"))
        // Without the organization header the backend answers for another workspace.
        assertEquals(0, ApiClient(context).request("jobs/", withWorkspace = false).getJSONArray("items").length())
    }

    @Test
    fun expiredAccessIsRenewedAndTheGetRepeated() {
        signIn()
        val access = vault.read("access")
        val refresh = vault.read("refresh")
        // Clears only live access tokens; the stored refresh token is still accepted once.
        backend.expireTokens()
        // Zero items, not a failure, shows the 401 led to renewal and a repeated GET.
        assertEquals(0, ApiClient(context).request("jobs/").getJSONArray("items").length())
        assertNotEquals(access, vault.read("access"))
        assertNotEquals(refresh, vault.read("refresh"))
        // The refresh reply carries no selected_workspace, yet the organization must survive
        // renewal.
        assertEquals("7", vault.read("organization"))
    }

    @Test
    fun renewalFailures() {
        signIn()
        backend.expireTokens()
        val access = vault.read("access")
        // After expiry a POST is not renewed: the backend's 401 comes through and the stored
        // access token stays.
        val post = failure { ApiClient(context).request("jobs/", "POST", JSONObject().put("title", "x")) }
        assertEquals("برای این کار باید وارد شوید." to 401, post.message to post.status)
        assertEquals(access, vault.read("access"))

        vault.write("refresh", "")
        assertEquals("نشست شما پایان یافته است؛ دوباره وارد شوید.", failure { ApiClient(context).request("jobs/") }.message)

        // The backend knows no such refresh token and refuses it with its own message; the test
        // expects the client's message instead, with 401, and the display name cleared.
        vault.write("refresh", "not-issued")
        val refused = failure { ApiClient(context).request("jobs/") }
        assertEquals("نشست منقضی شده است؛ دوباره وارد شوید." to 401, refused.message to refused.status)
        assertEquals("", vault.read("display_name"))
    }

    @Test
    fun failuresCarryTheBackendsMessageAndStatus() {
        // No sign-in is needed: the backend checks the path before the token.
        val missing = failure { ApiClient(context).request("nothing/") }
        assertEquals("مسیر پیدا نشد." to 404, missing.message to missing.status)

        var headers = Headers()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 200 whose error object has no message; the client must fall back to its generic text
        // yet keep status 200.
        var reply = 200 to """{"error":{}}"""
        server.createContext("/") {
            headers = it.requestHeaders
            // A response length of 0 makes HttpServer send the body chunked.
            it.sendResponseHeaders(reply.first, 0)
            it.responseBody.use { out -> out.write(reply.second.toByteArray()) }
        }
        server.start()
        System.setProperty("galvinia.api.base", "http://127.0.0.1:${server.address.port}/")
        try {
            val noMessage = failure { ApiClient(context).request("jobs/") }
            assertEquals("ارتباط با سرور انجام نشد." to 200, noMessage.message to noMessage.status)
            assertEquals("application/json" to "android", headers.getFirst("Accept") to headers.getFirst("X-Client-Platform"))
            // A non-JSON body must yield the unreadable-reply message with the real status.
            reply = 502 to "<html>Bad Gateway</html>"
            val unreadable = failure { ApiClient(context).request("jobs/") }
            assertEquals("پاسخ سرور قابل خواندن نیست." to 502, unreadable.message to unreadable.status)
        } finally {
            // In finally, so the port closes even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun vaultKeepsCiphertextAndWipesTheStoreWhenAnEntryFailsToDecrypt() {
        vault.write("access", "secret")
        assertEquals("secret" to "", vault.read("access") to vault.read("refresh"))
        val prefs = context.getSharedPreferences("galvinia_secure_session", Context.MODE_PRIVATE)
        // The stored value decodes to 34 bytes, the 6 of "secret" plus a fixed 28, so the text is
        // not kept in the clear.
        assertEquals(12 + 6 + 16, Base64.decode(prefs.getString("access", null), Base64.NO_WRAP).size)
        // Bytes that Vault never encrypted; reading refresh first must wipe access too.
        prefs.edit().putString("refresh", Base64.encodeToString(ByteArray(40), Base64.NO_WRAP)).apply()
        assertEquals("" to "", vault.read("refresh") to vault.read("access"))
    }

    @Test
    fun saveMapsASignInReply() {
        signIn()
        // The display name joins first and last name with a space.
        assertEquals(listOf("7", "sara", "سارا رضایی"), listOf("organization", "username", "display_name").map(vault::read))
        assertNotEquals("", vault.read("access"))

        // A blank first name, an empty last name and workspace 0 must fall back to the username
        // and leave organization at "7".
        vault.save(backend.signIn("ali", " ", "", 0))
        assertEquals(listOf("7", "ali"), listOf("organization", "display_name").map(vault::read))
    }
}
