/*
 * Robolectric tests for the maintenance-information plugin's configuration and its blocking
 * screens. start() initializes with a store link, version code 10 and an updateNow string
 * override, then activates. Some actions answer at once through host.call. Others go through
 * host.cordova, whose pending callback is awaited once so the screen can open and again for the
 * answer the user's choice produces. Each test then clicks or presses back on the top activity and
 * checks the answer and any external intent.
 */
package com.se.plugin.semaintenanceinformation

import com.se.eeo.host.Host
import com.se.module.semaintenanceinformation.activities.ForceUpdateActivity
import com.se.module.semaintenanceinformation.activities.PlannedDecommissionActivity
import com.se.module.semaintenanceinformation.activities.UnderMaintenanceActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEMaintenanceInformationPluginTest {

    private val service = "SEMaintenanceInformationPlugin"

    private fun start(): Host {
        val host = Host.start()
        host.call(service, "initialize", JSONObject().put("androidStoreAppLink", "https://store.test/eeo").put("currentAppVersionCode", 10)
            .put("strings", JSONObject().put("updateNow", "Get it")))
        host.call(service, "activate")
        return host
    }

    @Test
    fun configurationAndForceUpdate() {
        val host = start()
        // updateConfiguration merges strings: gettingBetter is added and a JSON null clears
        // updateNow to "", so the button falls back to "Update now".
        host.call(service, "updateConfiguration", JSONObject().put("strings", JSONObject().put("gettingBetter", "Better").put("updateNow", JSONObject.NULL)))
        val config = JSONObject(host.call(service, "getConfiguration")!!.message!!)
        assertEquals("https://store.test/eeo", config.getString("androidStoreAppLink"))
        assertEquals(10, config.getInt("currentAppVersionCode"))
        assertEquals("Better", config.getJSONObject("strings").getString("gettingBetter"))
        assertEquals("", config.getJSONObject("strings").getString("updateNow"))

        // Not above the current version: no screen.
        assertEquals("OK false", host.call(service, "checkForceUpdate", 10, true).toString())
        assertFalse(host.top is ForceUpdateActivity)

        // Version 11 exceeds 10 and opens the screen; with the flag false, back cannot close it.
        val pending = host.cordova(service, "checkForceUpdate", JSONArray().put(11).put(false))
        assertEquals(null, host.await(pending))
        assertTrue(host.top is ForceUpdateActivity)
        assertTrue(host.show().containsAll(listOf("Better", "button: Update now")))
        host.back()
        assertTrue("back is not allowed", host.top is ForceUpdateActivity)
        // Only "Update now" ends it, answering true and opening the configured store link.
        host.click("Update now")
        assertEquals("OK true", host.await(pending).toString())
        assertEquals("https://store.test/eeo", host.external.last().dataString)

        // With the flag true, back closes the screen and the pending call ends in ERROR.
        val dismissible = host.cordova(service, "checkForceUpdate", JSONArray().put(12).put(true))
        host.await(dismissible)
        host.back()
        assertEquals("ERROR", host.await(dismissible)!!.status)
    }

    @Test
    fun decommissionScreens() {
        val host = start()
        // A new-app link adds a sentence and a "Discover the new app" button that opens it; "Keep
        // using this app" answers OK.
        val withLink = host.cordova(service, "showPlannedDecommission", JSONArray().put(JSONObject().put("androidStoreNewAppLink", "https://store.test/new")))
        host.await(withLink)
        assertTrue(host.top is PlannedDecommissionActivity)
        assertTrue(host.show().contains("This app will soon stop working. Its services move to a new app."))
        host.click("Discover the new app")
        assertEquals("https://store.test/new", host.external.last().dataString)
        host.click("Keep using this app")
        assertEquals("OK", host.await(withLink)!!.status)

        // With no options, the generic text shows without the discover button.
        val generic = host.cordova(service, "showPlannedDecommission", JSONArray())
        host.await(generic)
        assertTrue(host.show().contains("This app will soon stop working."))
        assertFalse(host.show().contains("button: Discover the new app"))
        host.click("Keep using this app")
        assertEquals("OK", host.await(generic)!!.status)

        // showEffectiveDecommission answers OK at once and still offers the discover button for
        // its link.
        assertEquals("OK", host.call(service, "showEffectiveDecommission", JSONObject().put("androidStoreNewAppLink", "https://store.test/next"))!!.status)
        host.click("Discover the new app")
        assertEquals("https://store.test/next", host.external.last().dataString)
    }

    @Test
    fun underMaintenanceAndInactiveModule() {
        val host = start()
        // allowToProceed adds a Proceed button that answers true.
        val proceed = host.cordova(service, "showUnderMaintenance", JSONArray().put(JSONObject().put("isBackEnabled", false).put("allowToProceed", true)))
        host.await(proceed)
        // The screens recreated when the device turns: still one maintenance screen.
        host.rotate()
        host.click("Proceed")
        assertEquals("OK true", host.await(proceed).toString())
        host.settle()
        // After rotation one Proceed click is enough, and no maintenance screen is left on top.
        assertFalse(host.top is UnderMaintenanceActivity)

        // With back enabled and no proceeding, back answers false.
        val blocked = host.cordova(service, "showUnderMaintenance", JSONArray().put(JSONObject().put("isBackEnabled", true).put("allowToProceed", false)))
        host.await(blocked)
        assertTrue(host.top is UnderMaintenanceActivity)
        assertFalse(host.show().contains("button: Proceed"))
        host.back()
        assertEquals("OK false", host.await(blocked).toString())

        // While deactivated the facade forwards nothing: no version check opens a screen.
        host.call(service, "deactivate", "maintenance over")
        // A deactivated module answers false even for version 99; after destroy, activate fails.
        assertEquals("OK false", host.call(service, "checkForceUpdate", 99, true).toString())
        host.call(service, "destroy")
        assertEquals("ERROR", host.call(service, "activate")!!.status)
    }
}
