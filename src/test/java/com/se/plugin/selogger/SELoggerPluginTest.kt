/*
 * A single Robolectric test walks the logger plugin through its lifecycle and then checks the
 * records Bugfender holds for what was forwarded. Calls before initialize fail. Logs sent between
 * initialize and activate, or after deactivate, are accepted but leave no record. Logs from the
 * Logger facade, also from another thread, reach the service while active. Named agents are
 * switched on and off one by one, and plugin-wide deactivate reports them inactive too.
 */
package com.se.plugin.selogger

import app.logging.Logger
import com.bugfender.sdk.Bugfender
import com.se.eeo.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SELoggerPluginTest {

    /**
     * logLevel must be INFO, WARN, DEBUG, ERROR or FATAL; anything else answers "Unknown
     * logLevel".
     */
    private fun log(tag: String, message: String, level: String) =
        JSONObject().put("tag", tag).put("message", message).put("logLevel", level)

    /**
     * Agent logs name the agent instead of a tag and always use WARN, so they are recorded with a
     * "W" prefix.
     */
    private fun agentLog(name: String, message: String) =
        JSONObject().put("name", name).put("message", message).put("logLevel", "WARN")

    @Test
    fun logsReachTheServiceOnlyWhileActive() {
        val host = Host.start()
        assertEquals("ERROR", host.call("SELoggerPlugin", "log", log("t", "before init", "INFO"))!!.status)
        host.call("SELoggerPlugin", "initialize", JSONObject().put("applicationToken", "token-1"))
        host.call("SELoggerPlugin", "log", log("t", "before activate", "INFO"))
        host.call("SELoggerPlugin", "activate")
        for (level in listOf("INFO", "WARN", "DEBUG", "ERROR", "FATAL")) {
            assertTrue(host.call("SELoggerPlugin", "log", log("t", "at $level", level))!!.ok)
        }
        assertEquals("ERROR \"Unknown logLevel\"", host.call("SELoggerPlugin", "log", log("t", "x", "LOUD")).toString())
        Logger.warn("sebarcode", "from a module", null)
        // The worker is joined, and settle(50) then waits, so both facade records exist before the
        // checks.
        Thread { Logger.logError("seanalytics", "from a worker", null) }.apply { start(); join() }
        host.settle(50)

        host.call("SELoggerPlugin", "createAgent", "cart")
        assertEquals("OK true", host.call("SELoggerPlugin", "agentIsActivated", "cart").toString())
        host.call("SELoggerPlugin", "agentLog", agentLog("cart", "agent on"))
        // Until agentActivate, this agent's logs are dropped; "agent off" never appears.
        host.call("SELoggerPlugin", "agentDeactivate", "cart", "pause")
        assertEquals("OK false", host.call("SELoggerPlugin", "agentIsActivated", "cart").toString())
        host.call("SELoggerPlugin", "agentLog", agentLog("cart", "agent off"))
        host.call("SELoggerPlugin", "agentActivate", "cart")
        // Asking about an agent that was never created answers ERROR.
        assertEquals("ERROR", host.call("SELoggerPlugin", "agentIsActivated", "nobody")!!.status)

        host.call("SELoggerPlugin", "deactivate", "bye")
        // Plugin-wide deactivate turns off the agent that was activated again above.
        assertEquals("OK false", host.call("SELoggerPlugin", "agentIsActivated", "cart").toString())
        host.call("SELoggerPlugin", "log", log("t", "after deactivate", "INFO"))
        Logger.info("sebarcode", "module after deactivate", null)
        host.settle(50)

        val records = Bugfender.records()
        // Records keep call order: the init record with its token, then the plugin logs, then the
        // facade logs.
        assertEquals(listOf("init token-1", "I t: at INFO", "W t: at WARN", "D t: at DEBUG", "E t: at ERROR", "F t: at FATAL",
            "W sebarcode: from a module", "E seanalytics: from a worker"), records.take(8))
        assertTrue(records.contains("W cart: agent on"))
        assertFalse(records.any { it.contains("before") || it.contains("agent off") || it.contains("after deactivate") })

        host.call("SELoggerPlugin", "destroy")
        // After destroy, even creating an agent fails.
        assertEquals("ERROR", host.call("SELoggerPlugin", "createAgent", "late")!!.status)
    }
}
