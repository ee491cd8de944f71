/*
 * Exercises the analytics plugin through the host. It drives Cordova actions for lifecycle,
 * events, agents, user data and errors, plus bus traffic from other modules, and checks the
 * results against FirebaseAnalytics.records(). start releases any module left from an earlier
 * test, starts a host and notes how many records already exist, and sdk() returns only records
 * added since the last look. errorLogs collects error-level messages from the selogger.log topic.
 */
package com.se.plugin.seanalytics

import analytics.AnalyticsModule
import android.os.Bundle
import app.analytics.Analytics
import app.bus.BusListener
import app.bus.BusMessage
import app.consent.service.ConsentStorage
import app.module.SEModuleManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.se.eeo.host.Host
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import com.se.module.seconsent.models.PurposeContent
import com.se.module.seconsent.models.SEPurpose
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEAnalyticsPluginTest {

    private val plugin = "SEAnalyticsPlugin"
    private lateinit var host: Host
    private var seen = 0

    @Before
    fun start() {
        // A module instance can outlive a test, so releasing it first makes each test's initialize
        // build a new one.
        AnalyticsModule.peekInstance()?.release()
        host = Host.start()
        // Records from earlier tests are skipped by starting the count here.
        seen = FirebaseAnalytics.records().size
    }

    /** What the SDK recorded since the last look. */
    private fun sdk(): List<String> {
        val records = FirebaseAnalytics.records()
        // Advances seen, so two calls in a row never report the same record.
        return records.drop(seen).map { it.toString() }.also { seen = records.size }
    }

    private fun ok(action: String, vararg args: Any?) = assertEquals("OK", host.call(plugin, action, *args)!!.status)

    /**
     * Runs initialize, then activate in STANDARD mode, and returns the module that both created.
     */
    private fun active(): AnalyticsModule {
        ok("initialize")
        ok("activate", "STANDARD")
        return AnalyticsModule.peekInstance()!!
    }

    private fun errorLogs(): MutableList<String> {
        val logs = mutableListOf<String>()
        SEBus.subscribe("selogger.log", object : BusListener {
            override fun onMessage(message: Any?) {
                val data = (message as BusMessage).data
                // Only error-level entries are kept; their message text is what the tests compare.
                if (data["loglevel"] == "error") logs += data["message"] as String
            }
        })
        return logs
    }

    @Test
    fun lifecycle() {
        // activate before initialize fails with IllegalStateException instead of creating the
        // module.
        assertEquals("ERROR \"java.lang.IllegalStateException: [SEAnalyticsPlugin] Module not found. Make sure it was initialized\"",
            host.call(plugin, "activate", "DEMO").toString())
        ok("initialize")
        val module = AnalyticsModule.peekInstance()!!
        assertEquals(module, SEModuleManager.getOrCreate(host.activity).registeredModules["seanalytics"])
        ok("activate", "DEMO")
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        assertEquals(SEModuleMode.DEMO, module.mode)
        ok("deactivate", "user")
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        // A lowercase "demo" is not read as DEMO, and the module comes back in STANDARD mode.
        ok("activate", "demo")
        assertEquals(SEModuleMode.STANDARD, module.mode)
        // destroy leaves the module deactivated and clears the static instance.
        ok("destroy")
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        assertNull(AnalyticsModule.peekInstance())
    }

    @Test
    fun logEventHandsTypedParametersToTheSdk() {
        active()
        ok("logEvent", "purchase", JSONObject().put("item", "cable").put("count", 3).put("total", 5_000_000_000L).put("price", 2.5))
        // Each value keeps its JSON number type. 3 stays Integer, 5,000,000,000 is beyond Int and
        // becomes Long, and 2.5 is Double. The record prints the keys in sorted order.
        assertEquals(listOf("event purchase {count=3 (Integer), item=cable (String), price=2.5 (Double), total=5000000000 (Long)}"), sdk())

        // A Boolean value rejects the whole event, so nothing is recorded, not even the valid
        // item.
        assertEquals("ERROR \"java.lang.IllegalArgumentException: Value for key 'gift' is not one of (String, Integer, Long, Double)\"",
            host.call(plugin, "logEvent", "purchase", JSONObject().put("item", "cable").put("gift", true)).toString())
        assertEquals(emptyList<String>(), sdk())
    }

    @Test
    fun agentsTagTheirEventsAndDropThemWhileInactive() {
        active()
        // Agent calls on a name never created fail with IllegalArgumentException. A created agent
        // starts activated and tags its events with se_module_name.
        assertEquals("ERROR \"java.lang.IllegalArgumentException: Agent 'barcode' does not exist\"",
            host.call(plugin, "agentIsActivated", "barcode").toString())
        ok("createAgent", "barcode")
        assertEquals("OK true", host.call(plugin, "agentIsActivated", "barcode").toString())
        ok("agentLogEvent", "barcode", "scan", JSONObject().put("code", "123"))
        assertEquals(listOf("event scan {code=123 (String), se_module_name=barcode (String)}"), sdk())

        ok("agentDeactivate", "barcode", "user")
        assertEquals("OK false", host.call(plugin, "agentIsActivated", "barcode").toString())
        // Events of a deactivated agent are dropped rather than queued.
        ok("agentLogEvent", "barcode", "scan", JSONObject().put("code", "456"))
        assertEquals(emptyList<String>(), sdk())
        ok("agentActivate", "barcode")
        assertEquals("OK true", host.call(plugin, "agentIsActivated", "barcode").toString())
    }

    @Test
    fun userDataScreensAndErrorsReachTheService() {
        active()
        val errors = errorLogs()
        ok("setUserId", "u1")
        ok("setUserProperty", "plan", "pro")
        ok("setUserProperty", "plan", null)
        ok("logScreenChangeEvent", "Home")
        // A null property is passed on as null rather than skipped. The screen record pairs the
        // given name with the activity class.
        assertEquals(listOf("userId = u1", "userProperty plan = pro", "userProperty plan = null", "screen Home = MainActivity"), sdk())
        ok("recordError", "boom")
        // recordError reaches the logger over the bus, so the main looper has to run before the
        // error is seen.
        host.settle(50)
        assertEquals(listOf("java.lang.Exception: boom"), errors)
    }

    @Test
    fun callsWhileDeactivatedAreDropped() {
        active()
        ok("deactivate", "user")
        ok("logEvent", "purchase", JSONObject().put("item", "cable"))
        ok("setUserId", "u1")
        assertEquals(emptyList<String>(), sdk())
    }

    @Test
    fun busTopicsReachTheSdkFromWorkerThreads() {
        active()
        // Analytics calls made off the main thread go through the bus; settle lets the main looper
        // deliver them. Their order is not fixed, hence the set comparison.
        Thread {
            Analytics.logEvent("sebarcode", "SEBARCODE_SCAN", Bundle().apply { putString("format", "QR") }, null)
            Analytics.logScreenChange(host.activity, "Scanner", null)
        }.apply { start(); join() }
        host.settle(300)
        assertEquals(setOf("event SEBARCODE_SCAN {format=QR (String), se_module_name=sebarcode (String)}", "screen Scanner = MainActivity"), sdk().toSet())
    }

    @Test
    fun busEventsPostedWhileInactiveAreNotDeliveredLater() {
        // An event posted while deactivated is dropped; reactivating and waiting delivers nothing.
        active()
        ok("deactivate", "user")
        Analytics.logEvent("sebarcode", "SEBARCODE_SCAN", Bundle(), null)
        host.settle(100)
        ok("activate", "STANDARD")
        host.settle(300)
        assertEquals(emptyList<String>(), sdk())
    }

    @Test
    fun storedConsentsReachAnalyticsAndParse() {
        val errors = errorLogs()
        val purposes = listOf(SEPurpose("p1", true, "en", arrayListOf(PurposeContent("Usage", "Usage data", "en"))))
        // The consent module stores the purposes and announces them, as updateConsent does.
        ConsentStorage(host.activity).saveStoredConsent(purposes)
        active()
        ConsentStorage(host.activity).saveStoredConsent(purposes)
        host.settle(100)
        assertEquals(emptyList<String>(), errors)

        // A truncated stored_consent string on the changed topic is not dropped silently: it
        // produces exactly one error log naming Gson's JsonSyntaxException.
        SEBus.sendMessage(BusMessage("seconsent.storedconsents.changed", mutableMapOf<String, Any?>("stored_consent" to "[{\"id\":")))
        host.settle(100)
        assertEquals(1, errors.size)
        assertTrue(errors[0], errors[0].startsWith("Analytics consent error: com.google.gson.JsonSyntaxException"))
    }
}
