/*
 * Checks the main activity's web bridge through the test host. Covered are the bridge
 * configuration, the start URL and the theme script pushed to the page. So are the mapping from
 * Cordova config features to loaded plugins, and the Shortcuts plugin's calls and intent events.
 * Each test starts its own host. Robolectric shadows expose the WebView's last URL and script, and
 * the system ShortcutManager's state.
 */
package com.se.eeo

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import com.getcapacitor.JSObject
import com.se.eeo.host.Host
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheBridgeAndPushesTheTheme() {
        val host = Host.start()
        assertEquals("com.se.eeo", host.bridge.config.getString("appId"))
        assertEquals("https://localhost", shadowOf(host.bridge.webView).lastLoadedUrl)
        // The theme assignment must be the last script run at startup; any later evaluation would
        // fail this check.
        assertEquals("window.theme = 'light';", shadowOf(host.bridge.webView).lastEvaluatedJavascript)

        val shown = mutableListOf<String>()
        // printer collects the host's output lines, so the dark theme script can be found once
        // night(true) has run.
        host.printer = { shown += it }
        host.night(true)
        assertTrue(shown.toString(), shown.contains("-- page script: window.theme = 'dark';"))
    }

    @Test
    fun everyCordovaFeatureReachesItsPlugin() {
        val host = Host.start()
        val parser = org.apache.cordova.ConfigXmlParser().apply { parse(host.activity) }
        // Only the app's own plugin entries are checked. Each feature name must equal its class's
        // simple name and resolve to an instance of exactly that class.
        val features = parser.pluginEntries.filter { it.pluginClass.startsWith("com.se.plugin.") }
        assertTrue(features.isNotEmpty())
        for (feature in features) {
            assertEquals(feature.service, feature.pluginClass.substringAfterLast('.'))
            assertEquals(feature.pluginClass, host.pluginManager.getPlugin(feature.service)!!.javaClass.name)
        }
        // An unknown service returns an error status instead of throwing.
        assertEquals("CLASS_NOT_FOUND_EXCEPTION", host.call("NoSuchPlugin", "initialize")!!.status)
    }

    @Test
    fun shortcutsPluginAnswersThePage() {
        val host = Host.start()
        // One shortcut uses a drawable resource icon and an intent with data only. The other uses
        // an inline bitmap string and an explicit action.
        val shortcuts = JSONArray()
            .put(JSObject().put("id", "scan").put("shortLabel", "Scan").put("iconFromResource", "ic_shortcut")
                .put("intent", JSObject().put("data", "eeo://scan")))
            .put(JSObject().put("id", "help").put("shortLabel", "Help").put("longLabel", "Get help")
                .put("iconBitmap", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC")
                .put("intent", JSObject().put("action", "eeo.HELP").put("data", "eeo://help")))
        val set = host.await(host.capacitor("Shortcuts", "setDynamicShortcuts", JSObject().put("shortcuts", shortcuts)))
        assertTrue(set.toString(), set!!.ok)
        val manager = host.activity.getSystemService(ShortcutManager::class.java)
        val byId = manager.dynamicShortcuts.associateBy { it.id }
        assertEquals(setOf("scan", "help"), byId.keys)
        assertEquals("eeo.HELP", byId["help"]!!.intent!!.action)
        // The scan intent gave data but no action, and it comes back as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, byId["scan"]!!.intent!!.action)
        assertNotNull(byId["scan"]!!.icon)

        // Resolved values arrive as JSON text in message.
        assertEquals("{\"supported\":true}", host.await(host.capacitor("Shortcuts", "isDynamicShortcutSupported", JSObject()))!!.message)
        // The host is started by a plain ACTION_MAIN intent, and the plugin reports that intent.
        assertEquals(Intent.ACTION_MAIN, JSObject(host.await(host.capacitor("Shortcuts", "getInitialIntent", JSObject()))!!.message).getString("action"))

        // A call without the shortcuts array is rejected with ERROR status.
        val missing = host.await(host.capacitor("Shortcuts", "setDynamicShortcuts", JSObject()))
        assertEquals("ERROR", missing!!.status)

        assertTrue(host.await(host.capacitor("Shortcuts", "removeAllDynamicShortcuts", JSObject()))!!.ok)
        assertTrue(manager.dynamicShortcuts.isEmpty())

        // The listener call stays pending until an event arrives. settle gives it time to register
        // before the intent is delivered, and await then returns that first event.
        val listener = host.capacitor("Shortcuts", "addListener", JSObject().put("eventName", "onNewIntent"))
        host.settle(50)
        host.intent(Intent(Intent.ACTION_VIEW, Uri.parse("eeo://scan")))
        val event = host.await(listener)
        assertNotNull(event)
        assertEquals("eeo://scan", JSObject(event!!.message).getString("data"))
    }
}
