/*
 * Runs the two consent screens against a local stub consent server, through Cordova plugin calls.
 * The login flow must list purposes and ask for the privacy notice over the bus. It must show a
 * toast for an error reply, and on Continue answer and store the chosen purposes. The settings
 * flow must hide the privacy link and save on back. After each test the server stops, the module
 * resets and the preference stores are migrated, so no state carries into the next test.
 */
package com.se.module.seconsent.activities

import app.bus.BusMessage
import app.bus.RequestHandler
import app.consent.service.ConsentModule
import app.securestore.SecurePrefs
import com.google.android.material.switchmaterial.SwitchMaterial
import com.se.eeo.host.Host
import com.se.module.semodulemanager.bus.SEBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.ConsentServer

@RunWith(RobolectricTestRunner::class)
class ConsentScreensTest {

    /**
     * Created with port 0; ready reads the actual base URL and API key back from the server.
     */
    private val server = ConsentServer(0, "stubs/server/consent-service.json")
    private val host = Host.start()

    @After
    fun reset() {
        server.stop()
        ConsentModule.getInstanceOrNull()?.reset()
        listOf("settings_preferences", "consent_prefs", "seconsent_preferences").forEach { SecurePrefs.migrate(host.activity, it) }
    }

    /**
     * Configures the plugin under the name "main", sets a user id and refreshes, so purposes are
     * loaded before any screen opens.
     */
    private fun ready() {
        val config = JSONObject().put("main", JSONObject().put("apiKey", server.apiKey()).put("baseApiUrl", server.baseUrl())
            .put("preferenceCenterId", "app-preferences").put("collectionPointId", "app-point"))
        host.call("SEConsentPlugin", "initializeWithConfig", config, "main")
        host.call("SEConsentPlugin", "setUserId", "gus@example.com")
        host.call("SEConsentPlugin", "refreshConsent")
    }

    /**
     * Turns the answered purposes array into a map from id to isSelected: [{id: analytics,
     * isSelected: true}] gives {analytics=true}.
     */
    private fun selection(message: String?): Map<String, Boolean> {
        val purposes = JSONArray(message)
        return (0 until purposes.length()).associate { purposes.getJSONObject(it).let { p -> p.getString("id") to p.getBoolean("isSelected") } }
    }

    /**
     * The switches currently in the view tree, one per purpose.
     */
    private fun switches() = host.views().filterIsInstance<SwitchMaterial>()

    @Test
    fun loginScreenAnswersWithTheChosenPurposes() {
        ready()
        // The first await on the call gives null while the screen is open. The final answer is
        // awaited again after the screen closes.
        val shown = host.cordova("SEConsentPlugin", "showConsentScreen", JSONArray().put(9001).put(JSONObject.NULL).put(true))
        assertNull(host.await(shown))
        assertTrue(host.top is LoginConsentManagerActivity)
        assertTrue(host.show().toString(), host.show().containsAll(listOf("Analytics", "Marketing", "Read our privacy notice.", "button: Continue")))
        assertEquals(2, switches().size)

        // The privacy link asks the privacy notice over the bus; an error reply shows a toast.
        val asked = mutableListOf<Any?>()
        // Only messages that carry countryCode are recorded and answered, each with an seError
        // map, which the screen must turn into the generic toast.
        SEBus.subscribe("seprivacynotice.showprivacynotice", object : RequestHandler {
            override fun handleMessage(message: Any?, callback: (response: Any?) -> Unit) {
                val data = (message as BusMessage).data
                if (data.containsKey("countryCode")) {
                    asked += data["countryCode"]
                    callback(mapOf("seError" to Exception("no privacy notice")))
                }
            }
        })
        host.click("privacy notice")
        host.settle(100)
        assertEquals(1, asked.size)
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())

        host.toggle("Analytics")
        // Back does not close the login screen: it stays on top until Continue.
        host.back()
        assertTrue(host.top is LoginConsentManagerActivity)
        host.click("Continue")
        val answer = host.await(shown)!!
        assertTrue(answer.ok)
        // Only Analytics was toggled, so it alone is selected.
        assertEquals(mapOf("analytics" to true, "marketing" to false), selection(answer.message))
        val stored = JSONObject(host.call("SEConsentPlugin", "getStoredConsent")!!.message!!).getJSONArray("purposes")
        // The stored list keeps analytics first, and its selection has persisted.
        assertEquals(true, stored.getJSONObject(0).getBoolean("isSelected"))
    }

    @Test
    fun settingsScreenSavesOnBack() {
        ready()
        val shown = host.cordova("SEConsentPlugin", "showConsentFromSettings", JSONArray().put(9002).put(JSONObject.NULL).put(false))
        assertNull(host.await(shown))
        assertTrue(host.top is SettingsConsentManagerActivity)
        // The settings screen shows no privacy link, and going back both saves and answers.
        assertFalse(host.show().contains("Read our privacy notice."))
        host.toggle("Marketing")
        host.back()
        val answer = host.await(shown)!!
        assertEquals(mapOf("analytics" to false, "marketing" to true), selection(answer.message))
        val stored = JSONObject(host.call("SEConsentPlugin", "getStoredConsent")!!.message!!).getJSONArray("purposes")
        // Marketing sits at index 1 of the stored purposes.
        assertEquals(true, stored.getJSONObject(1).getBoolean("isSelected"))
    }
}
