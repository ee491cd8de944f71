/*
 * Tests the identity plugin against a local identity server stub, started once per class, whose
 * certificate the Host trusts so that the app's HTTPS calls reach it. Before each test any
 * leftover module is destroyed and the account manager is reset, then a fresh host starts. Plugin
 * actions go through cordova and answer(), which polls await in short steps because login, logout
 * and refresh may open browser or activity screens before answering. After login the tests check
 * where the tokens land: the system account, the encrypted profile preferences, the auth-state bus
 * topic, and the server's own userinfo endpoint.
 */
package com.se.plugin.seidms

import android.accounts.AccountManager
import android.accounts.OperationCanceledException
import android.util.Base64
import app.bus.BusListener
import app.bus.BusMessage
import app.securestore.SecurePrefs
import com.se.eeo.host.Host
import com.se.eeo.host.HostAccountManager
import com.se.module.seidms.AuthentModule
import com.se.module.semodulemanager.bus.SEBus
import idms.IdentityServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SEIDMSPluginTest {

    companion object {
        private lateinit var server: IdentityServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port; baseUrl() then yields the address used in
            // the credentials and in userinfo checks.
            server = IdentityServer.start(0, File("target/idms-stub"))
            Host.trust(server.certificate())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    private lateinit var host: Host

    @Before
    fun start() {
        // Destroying the singleton lets initializeWithCredentials start fresh. Resetting accounts
        // makes accounts.single() see only this test's login.
        AuthentModule.peekInstance()?.destroy()
        HostAccountManager.reset()
        host = Host.start()
    }

    /**
     * The clientId varies so that secondClientSignsInFromTheAccount can initialize a second client
     * against the same account. Autodiscovery points at the stub.
     */
    private fun credentials(clientId: String = "eeo-app") = JSONObject()
        .put("clientId", clientId)
        .put("redirectUri", "com.se.eeo:/oauth2redirect")
        .put("redirectUriProfile", "com.se.eeo:/profile")
        .put("applicationName", "EEO")
        .put("env", "prod")
        .put("autodiscoveryEndpoint", server.baseUrl() + "/identity/services/apexrest/oidcsilent/autodiscovery")

    /** The first answer of a call that opens screens on its way. */
    private fun answer(pending: Host.Pending, millis: Long = 20_000): Host.Answer {
        val end = System.currentTimeMillis() + millis
        // Short awaits keep the test responsive until the deadline; on timeout, the failure
        // includes what the screen shows.
        while (System.currentTimeMillis() < end) host.await(pending, 200)?.let { return it }
        throw AssertionError("No answer; the screen shows ${host.show()}")
    }

    /**
     * The varargs become the cordova argument array in order, so booleans and JSON objects pass
     * through unchanged.
     */
    private fun call(action: String, vararg args: Any?) = answer(host.cordova("SEIDMSPlugin", action, JSONArray(args.toList())))

    private fun initialize(clientId: String = "eeo-app") {
        // Until these two calls succeed, actions fail, as pluginIsSetUpActivatedAndDestroyed
        // checks.
        assertTrue(call("initializeWithCredentials", credentials(clientId)).ok)
        assertTrue(call("activate").ok)
    }

    /** Initializes the plugin and logs in through the browser; the tokens answered. */
    private fun logIn(clientId: String = "eeo-app"): JSONObject {
        initialize(clientId)
        val login = host.cordova("SEIDMSPlugin", "login", JSONArray())
        // browse follows the login page through to the redirect URI carrying the authorization
        // code. The plugin answers only after exchanging that code.
        assertTrue(host.browse()!!.startsWith("com.se.eeo:/oauth2redirect?code="))
        val answer = answer(login)
        assertTrue(answer.toString(), answer.ok)
        return JSONObject(answer.message!!)
    }

    /**
     * The claims are the second dot-separated part of the JWT, decoded as URL-safe base64 without
     * checking the signature.
     */
    private fun claims(idToken: String) = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))

    /** The identity provider's answer to the access token (200 while its session lives). */
    private fun userInfoStatus(accessToken: String): Int {
        // This request goes to the server outside the app, so the status shows whether the server
        // still honors the token: 200 while valid, 401 once revoked.
        val connection = URL(server.baseUrl() + "/identity/services/oauth2/userinfo").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        return connection.responseCode.also { connection.disconnect() }
    }

    private fun authStates(): MutableList<Map<String, Any?>> {
        val states = mutableListOf<Map<String, Any?>>()
        // The subscription starts before the action under test. The returned list fills in as
        // messages arrive, one data map per message.
        SEBus.subscribe("seidms.authstate.changed", object : BusListener {
            override fun onMessage(message: Any?) {
                states += (message as BusMessage).data.toMap()
            }
        })
        return states
    }

    /**
     * A missing key reads as null, which is how the logout test sees the cleared profile.
     */
    private fun profile(key: String) = SecurePrefs.getString(host.activity, "ciam_userprofile_preferences", key, null)

    /**
     * A getter, so the accounts are re-read on each access.
     */
    private val accounts get() = AccountManager.get(host.activity).getAccountsByType("com.se.seidms")

    @Test
    fun pluginIsSetUpActivatedAndDestroyed() {
        // Before initialize, the error JSON names IllegalStateException as its type.
        val early = call("getToken", false)
        assertEquals("ERROR", early.status)
        assertEquals("java.lang.IllegalStateException", JSONObject(early.message!!).getString("type"))

        initialize()
        assertTrue(call("deactivate", "paused").ok)
        val inactive = call("getToken", false)
        // Once deactivated, the error description names Module_deactivated. After destroy the
        // instance is gone and getToken errors again.
        assertTrue(JSONObject(inactive.message!!).getString("description").contains("Module_deactivated"))
        assertTrue(call("destroy").ok)
        assertNull(AuthentModule.peekInstance())
        assertEquals("ERROR", call("getToken", false).status)
    }

    @Test
    fun loginSavesTheAccountAndTheProfile() {
        val states = authStates()
        val tokens = logIn()

        assertEquals("alex.martin@example.com", claims(tokens.getString("idToken")).getJSONObject("custom_attributes").getString("email"))
        assertEquals(200, userInfoStatus(tokens.getString("accessToken")))
        assertNotEquals(tokens.getString("accessToken"), tokens.getString("refreshToken"))
        // The single account is named after the email claim of the id token.
        assertEquals("alex.martin@example.com", accounts.single().name)
        assertEquals(tokens.getString("idToken"), profile("idToken"))
        assertEquals("fed-0001", profile("federatedId"))
        assertEquals("alex.martin@example.com", SecurePrefs.getString(host.activity, "settings_preferences", "seemail", null))
        // Empty maps are skipped; the last non-empty state carries the access token and profile
        // claims.
        val published = states.last { it.isNotEmpty() }
        assertEquals(tokens.getString("accessToken"), published["accessToken"])
        assertEquals("Electrician", published["classLevel2"])
    }

    @Test
    fun tokensAreReadAndRefreshed() {
        val tokens = logIn()
        // The stored tokens are answered unchanged, with or without an activity.
        for (withActivity in listOf(false, true)) {
            val stored = JSONObject(call("getToken", withActivity).message!!)
            assertEquals(tokens.toString(), stored.toString())
        }
        // A refresh replaces the access token, keeps the refresh token, and the server accepts the
        // new access token.
        val refreshed = JSONObject(call("refreshToken", false).message!!)
        assertNotEquals(tokens.getString("accessToken"), refreshed.getString("accessToken"))
        assertEquals(tokens.getString("refreshToken"), refreshed.getString("refreshToken"))
        assertEquals(200, userInfoStatus(refreshed.getString("accessToken")))
        val again = JSONObject(call("refreshToken", true).message!!)
        // getToken then answers the latest refreshed access token.
        assertEquals(again.getString("accessToken"), JSONObject(call("getToken", false).message!!).getString("accessToken"))
        // An Answer prints as its status followed by its message.
        assertEquals("OK true", call("isPermissionNeeded").toString())
    }

    @Test
    fun secondClientSignsInFromTheAccount() {
        logIn("eeo-app")
        assertTrue(call("destroy").ok)
        initialize("eeo-companion")
        // The count of external intents is taken before SSO, so the check below proves that SSO
        // opened no browser.
        val external = host.external.size

        val sso = call("runSSO")
        assertTrue(sso.toString(), sso.ok)
        assertEquals(external, host.external.size)
        val idToken = JSONObject(sso.message!!).getString("idToken")
        // The new id token's audience is the second client, and the single account stores user
        // data under that clientId.
        assertEquals("eeo-companion", claims(idToken).getString("aud"))
        assertEquals(1, accounts.size)
        assertTrue(AccountManager.get(host.activity).getUserData(accounts.single(), "eeo-companion")!!.isNotEmpty())
    }

    @Test
    fun logoutRevokesTheTokensAndClearsTheProfile() {
        val tokens = logIn()
        // Subscribing after login records only what logout publishes, which is a map of all-null
        // values.
        val states = authStates()

        val logout = host.cordova("SEIDMSPlugin", "logout", JSONArray())
        // Logout answers OK before its browser step; browse and settle complete that step.
        assertEquals("OK", answer(logout).status)
        host.browse()
        host.settle(500)

        assertEquals(0, accounts.size)
        assertNull(profile("idToken"))
        assertTrue(states.last().values.all { it == null })
        // Revocation can reach the server slightly later, so the status is polled for up to 5 s
        // until it turns 401.
        val end = System.currentTimeMillis() + 5_000
        while (userInfoStatus(tokens.getString("accessToken")) != 401 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(401, userInfoStatus(tokens.getString("accessToken")))
        // After logout, getToken answers OK with a null message.
        assertEquals("OK null", call("getToken", false).toString())
    }

    /** Another app on the device, signed with its own certificate, asks for the app's token. */
    private fun siblingAsksForTheToken() = host.otherApp("org.example.sibling", "Sibling", "token", "eeo-app").also { host.settle(300) }

    /** A new process: the preferences are read back from their files. */
    private fun restart() {
        // waitToFinish flushes pending SharedPreferences writes, and clearing the cache forces the
        // next read from the files, so a grant has to be persisted to count.
        ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.app.QueuedWork"), "waitToFinish")
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
    }

    @Test
    fun anotherAppIsGrantedOrDeniedTheToken() {
        val tokens = logIn()

        siblingAsksForTheToken()
        assertTrue(host.show().toString(), host.show().contains("Sibling wants to use your account on this device."))
        // Until the user decides, another request of the app is asked again, not answered.
        val denied = siblingAsksForTheToken()
        // The second request is not answered within 300 ms. Deny then answers it with
        // OperationCanceledException.
        assertNull(host.await(denied, 300))
        host.click("Deny")
        assertEquals("ERROR ${OperationCanceledException::class.java.simpleName}", host.await(denied).toString())

        restart()
        siblingAsksForTheToken()
        host.click("Allow")
        // After Allow and another restart, the request is answered with the access token and no
        // prompt.
        restart()
        val granted = siblingAsksForTheToken()
        assertFalse(host.show().contains("Allow"))
        assertEquals("OK ${tokens.getString("accessToken")}", host.await(granted).toString())
    }

    @Test
    fun busRefreshRequestRepliesTheTokens() {
        val tokens = logIn()
        // The bus reply holds exactly the three tokens: a new access token and the same refresh
        // token.
        val reply = host.await(host.bus("seidms.refreshtoken", mapOf("activity" to false)))!!.value as Map<*, *>
        assertEquals(setOf("accessToken", "refreshToken", "idToken"), reply.keys)
        assertNotEquals(tokens.getString("accessToken"), reply["accessToken"])
        assertEquals(tokens.getString("refreshToken"), reply["refreshToken"])
    }
}
