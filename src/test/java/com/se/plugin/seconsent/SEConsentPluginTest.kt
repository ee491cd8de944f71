/*
 * Runs the consent plugin against a local ConsentServer loaded from a stub file. It checks named
 * configurations, user identity and tokens, refresh merging server data with the cache, updates
 * with bus announcements and server records, and server failures. The server is created once,
 * lazily, and shared by all tests. After each test, reset resets the module and migrates the
 * secure stores, which otherwise keep their values between tests. The companion helpers build
 * configs and purpose arrays, and read the id-to-selected map out of a reply.
 */
package com.se.plugin.seconsent

import app.bus.BusListener
import app.bus.BusMessage
import app.consent.service.ConsentModule
import app.securestore.SecurePrefs
import com.se.eeo.host.Host
import com.se.module.seconsent.services.onetrust.SEOneTrustConsentService
import com.se.module.semodulemanager.bus.SEBus
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ConsentServer
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SEConsentPluginTest {

    companion object {
        /**
         * Port 0 lets the system choose a free port; baseUrl() reports the one chosen.
         */
        val server by lazy { ConsentServer(0, "stubs/server/consent-service.json") }

        /**
         * Each name becomes a configuration with the same ids. baseUrl and apiKey default to the
         * shared server and can be overridden to build broken or refused configurations.
         */
        fun config(vararg names: String, baseUrl: String = server.baseUrl(), apiKey: String = server.apiKey()) = JSONObject().apply {
            names.forEach {
                put(it, JSONObject().put("apiKey", apiKey).put("baseApiUrl", baseUrl)
                    .put("preferenceCenterId", "app-preferences").put("collectionPointId", "app-point"))
            }
        }

        fun purposes(vararg selected: Pair<String, Boolean>) = JSONArray().apply {
            selected.forEach { (id, on) -> put(JSONObject().put("id", id).put("label", id).put("isSelected", on)) }
        }

        /**
         * Reads the purposes array from the reply's JSON message; a missing answer or message
         * throws.
         */
        fun selection(answer: Host.Answer?): Map<String, Boolean> {
            val purposes = JSONObject(answer!!.message!!).getJSONArray("purposes")
            return (0 until purposes.length()).associate { purposes.getJSONObject(it).let { p -> p.getString("id") to p.getBoolean("isSelected") } }
        }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own host.
     */
    private val host = Host.start()

    private fun call(action: String, vararg args: Any?) = host.call("SEConsentPlugin", action, *args)

    @After
    fun reset() {
        ConsentModule.getInstanceOrNull()?.reset()
        // The stores stay open (and filled) across the tests of a class.
        listOf("ciam_userprofile_preferences", "settings_preferences", "consent_prefs", "seconsent_preferences")
            .forEach { SecurePrefs.migrate(host.activity, it) }
    }

    @Test
    fun initializeConfigurationsActivationAndLanguage() {
        // Before initialization the plugin answers with "Module not found" rather than a language.
        assertTrue(call("getLanguage")!!.message!!.contains("Module not found"))
        // An active name not among the configurations fails with
        // SEInvalidConfigurationNameException and leaves no module behind.
        val wrong = call("initializeWithConfig", config("main", "other"), "missing")!!
        assertEquals("ERROR", wrong.status)
        assertTrue(wrong.message, wrong.message!!.contains("SEInvalidConfigurationNameException"))
        assertNull(ConsentModule.getInstanceOrNull())

        assertTrue(call("initializeWithConfig", config("main", "other"), "main")!!.ok)
        assertEquals("\"main\"", call("getActiveConfigName")!!.message)
        assertTrue(call("setActiveConfigName", "other")!!.ok)
        // An unknown name is an error and leaves the active configuration at "other".
        assertEquals("ERROR", call("setActiveConfigName", "nope")!!.status)
        assertEquals("\"other\"", call("getActiveConfigName")!!.message)

        assertTrue(call("setLanguage", "fr")!!.ok)
        assertEquals("\"fr\"", call("getLanguage")!!.message)

        call("setUserId", "zoe@example.com")
        // While deactivated, consent is reported unavailable and refresh fails with
        // Module_deactivated; activate restores refresh.
        assertTrue(call("deactivate", "paused")!!.ok)
        assertEquals("false", call("isConsentAvailable")!!.message)
        assertTrue(call("refreshConsent")!!.message!!.contains("Module_deactivated"))
        assertTrue(call("activate")!!.ok)
        assertTrue(call("refreshConsent")!!.ok)

        assertTrue(call("destroy")!!.ok)
        assertTrue(call("getActiveConfigName")!!.message!!.contains("Module not found"))
    }

    @Test
    fun userTokenIdGuestAndAdditionalData() {
        call("initializeWithConfig", config("main"), "main")
        val service = ConsentModule.getInstanceOrNull()!!.getConsentService() as SEOneTrustConsentService
        SecurePrefs.putString(host.activity, "ciam_userprofile_preferences", "accessToken", "stored-token")
        // A token set through the plugin takes precedence over the stored one; setting null falls
        // back to accessToken in ciam_userprofile_preferences.
        assertTrue(call("setAccessToken", "page-token")!!.ok)
        assertEquals("page-token", ConsentModule.getToken())
        call("setAccessToken", null)
        assertEquals("stored-token", ConsentModule.getToken())

        assertTrue(call("setGuestUserId", "guest-7")!!.ok)
        // With no user id the guest id is used. Once identityType is stored as Mobile, the stored
        // phone number is used instead, and an explicit id overrides both.
        assertTrue(call("setUserId", null)!!.ok)
        assertEquals("guest-7", service.userId)
        SecurePrefs.putString(host.activity, "ciam_userprofile_preferences", "identityType", "Mobile")
        SecurePrefs.putString(host.activity, "settings_preferences", "sephonenumber", "+33600000001")
        call("setUserId", null)
        assertEquals("+33600000001", service.userId)
        call("setUserId", "ann@example.com")
        assertEquals("ann@example.com", service.userId)

        assertTrue(call("setAdditionalData", JSONObject().put("mobile", "+33600000001").put("fedId", "F-1"))!!.ok)
        assertTrue(call("updateConsent", purposes("analytics" to true))!!.ok)
        // The server records the additional data under the current user id, with the keys shown.
        assertEquals(mapOf("Mobile" to "+33600000001", "fedId" to "F-1"), server.dataElementsOf("ann@example.com"))
    }

    @Test
    fun refreshMergesServerAndCache() {
        call("initializeWithConfig", config("main", "other"), "main")
        call("setUserId", "bob@example.com")
        // Before any refresh, consent is unavailable and nothing is stored.
        assertEquals("false", call("isConsentAvailable")!!.message)
        assertEquals("null", call("getStoredConsent")!!.message)

        // No token: the preference centre's purposes, none selected, consent to be shown.
        val first = call("refreshConsent")!!
        // The flag is read from the reply's JSON and tells the caller to show the consent screen.
        assertTrue(JSONObject(first.message!!).getBoolean("isNeedToShowConsent"))
        assertEquals(mapOf("analytics" to false, "marketing" to false), selection(first))
        assertEquals("true", call("isConsentAvailable")!!.message)
        call("updateConsent", purposes("analytics" to true, "marketing" to false))
        // The cache keeps the user's choice over the server's empty record.
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(call("refreshConsent")))
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(call("getStoredConsent")))

        // With a token the choice goes to the server (marketing, never given, is left out); a new
        // configuration clears the cache, and the next refresh takes the user's purposes back from
        // the server, asking again for the purpose it lacks.
        call("setAccessToken", "bob-token")
        call("updateConsent", purposes("analytics" to true, "marketing" to false))
        // Only the selected purpose is sent; the unselected marketing purpose is missing from the
        // server record.
        assertEquals(mapOf("analytics" to "ACTIVE"), server.purposesOf("bob@example.com"))
        call("setActiveConfigName", "other")
        assertEquals("null", call("getStoredConsent")!!.message)
        val fromServer = call("refreshConsent")!!
        assertEquals(true, JSONObject(fromServer.message!!).getBoolean("isNeedToShowConsent"))
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(fromServer))
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(call("getStoredConsent")))
    }

    @Test
    fun updateStoresAnnouncesAndSendsReceipt() {
        call("initializeWithConfig", config("main"), "main")
        val announced = mutableListOf<String>()
        SEBus.subscribe("seconsent.storedconsents.changed", object : BusListener {
            override fun onMessage(message: Any?) {
                ((message as BusMessage).data["stored_consent"] as? String)?.let { announced += it }
            }
        })
        // No access token is set yet for this test's module.
        call("setUserId", "carl@example.com")
        assertTrue(call("updateConsent", purposes("analytics" to true, "marketing" to false))!!.ok)
        host.settle(50)
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(call("getStoredConsent")))
        // The last announcement is a JSON array of stored purposes whose first entry is granted.
        val stored = JSONArray(announced.last())
        assertEquals(true, stored.getJSONObject(0).getBoolean("granted"))
        // Without a token the update is kept locally and announced, but the server gets nothing
        // for this user.
        assertTrue(server.purposesOf("carl@example.com").isEmpty())

        // With a token, and no list cached for this user: a selected purpose goes as CONFIRMED.
        call("setAccessToken", "dana-token")
        call("setUserId", "dana@example.com")
        assertTrue(call("updateConsent", purposes("analytics" to true, "marketing" to false))!!.ok)
        assertEquals(mapOf("analytics" to "ACTIVE", "marketing" to "WITHDRAWN"), server.purposesOf("dana@example.com"))
        // A second update flips both purposes, and the server record follows, so each update
        // replaces the previous states.
        call("updateConsent", purposes("analytics" to false, "marketing" to true))
        assertEquals(mapOf("analytics" to "WITHDRAWN", "marketing" to "ACTIVE"), server.purposesOf("dana@example.com"))
    }

    @Test
    fun malformedOrRefusedServerAnswerIsAnError() {
        val broken = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        broken.createContext("/") { exchange ->
            // The token route answers an empty body, the others a cut one.
            val body = if (exchange.requestURI.path.endsWith("/token")) ByteArray(0) else "{\"Purposes\": [".toByteArray()
            // In the JDK HttpServer a length of -1 means no response body, so the token route
            // sends headers only; the other routes send a fixed length with a cut JSON body.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        broken.start()
        try {
            // Two configurations: "broken" points at this local server, and "refused" uses the
            // shared server with a wrong API key.
            call("initializeWithConfig", config("broken", baseUrl = "http://127.0.0.1:${broken.address.port}")
                .put("refused", config("x", apiKey = "wrong-key").getJSONObject("x")), "broken")
            call("setUserId", "erin@example.com")
            val malformed = call("refreshConsent")!!
            assertEquals("ERROR", malformed.status)
            assertTrue(malformed.message, malformed.message!!.contains("SEMissingConsentDataException"))
            // The exact parser message varies, so either MalformedJsonException or EOF is
            // accepted.
            assertTrue(malformed.message, malformed.message!!.contains("MalformedJsonException") || malformed.message!!.contains("EOF"))

            call("setActiveConfigName", "refused")
            val refused = call("refreshConsent")!!
            assertEquals("ERROR", refused.status)
            // The wrong key makes the shared server refuse, and the error carries status 401.
            assertTrue(refused.message, refused.message!!.contains("401"))

            call("setActiveConfigName", "broken")
            call("setAccessToken", "erin-token")
            val empty = call("updateConsent", purposes("analytics" to true))!!
            // With a token set, the update asks the token route first, and its empty body ends in
            // "Unable to get API Token".
            assertTrue(empty.message, empty.message!!.contains("Unable to get API Token"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            broken.stop(0)
        }
    }
}
