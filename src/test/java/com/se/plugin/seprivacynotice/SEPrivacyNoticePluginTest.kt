/*
 * Robolectric tests for the privacy-notice plugin, driven through a started Host and the SEBus.
 * started() initializes a table mapping asset paths to country codes, FR and US, and can skip
 * activation. The tests cover module registration and the bus subscription that exists only while
 * active, lookup with a settable default, the notice screen and its share intent, the update
 * snackbar over the web view, and bus requests. The @After hook releases the module singleton
 * after each test.
 */
package com.se.plugin.seprivacynotice

import android.content.Intent
import android.net.Uri
import android.view.View
import app.module.SEModuleManager
import com.se.eeo.host.Host
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.seprivacynotice.activities.SEPrivacyNoticeActivity
import com.se.module.seprivacynotice.exceptions.UnknownCountryException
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
import privacynotice.PrivacyNoticeModule

@RunWith(RobolectricTestRunner::class)
class SEPrivacyNoticePluginTest {

    private val service = "SEPrivacyNoticePlugin"
    private val topic = "seprivacynotice.showprivacynotice"
    private val fr = "privacynotice/privacy_notice_fr.html"
    private val us = "privacynotice/privacy_notice_us.html"

    /**
     * Each pair becomes an object, e.g. fr to listOf("FR") gives path fr with countryCodes ["FR"].
     */
    private fun notices(vararg entries: Pair<String, List<String>>) = JSONArray(entries.map { (path, codes) ->
        JSONObject().put("path", path).put("countryCodes", JSONArray(codes))
    })

    private fun started(activate: Boolean = true): Host {
        val host = Host.start()
        assertTrue(host.call(service, "initializeWithPrivacyNotices", notices(fr to listOf("FR"), us to listOf("US")))!!.ok)
        if (activate) assertTrue(host.call(service, "activate")!!.ok)
        return host
    }

    @After
    fun release() {
        PrivacyNoticeModule.getInstanceOrNull()?.release()
    }

    @Test
    fun lifecycleSubscribesTheBusRequestWhileActive() {
        val host = started(activate = false)
        val module = PrivacyNoticeModule.getInstanceOrNull()!!
        // initialize alone registers the module with SEModuleManager under "seprivacynotice".
        assertEquals(module, SEModuleManager.getOrCreate(host.activity).registeredModules["seprivacynotice"])
        assertTrue(host.call(service, "activate")!!.ok)
        // settle gives the subscription time to appear before observers are checked.
        host.settle(20)
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        assertTrue(SEBus.getSubscriptions()[topic]!!.hasObservers())

        assertTrue(host.call(service, "deactivate", "user")!!.ok)
        host.settle(20)
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        // After deactivate the topic may be absent or have no observers; the null-safe comparison
        // accepts both.
        assertFalse(SEBus.getSubscriptions()[topic]?.hasObservers() == true)

        assertTrue(host.call(service, "destroy")!!.ok)
        assertNull(PrivacyNoticeModule.getInstanceOrNull())
        val after = host.call(service, "getDefaultPrivacyNotice")!!
        assertEquals("ERROR", after.status)
        // After destroy, actions answer ERROR with a "Module not found" message.
        assertTrue(after.message, after.message!!.contains("Module not found"))
    }

    @Test
    fun lookupFallsBackToTheDefaultNotice() {
        val host = started()
        // Answers are JSON, so a path comes back quoted.
        assertEquals(JSONObject.quote(fr), host.call(service, "getPrivacyNoticeByCountryCode", "FR")!!.message)
        // With no entry and no default set yet, DE fails with UnknownCountryException, while
        // getDefaultPrivacyNotice still answers ok.
        val unknown = host.call(service, "getPrivacyNoticeByCountryCode", "DE")!!
        assertEquals("ERROR", unknown.status)
        assertTrue(unknown.message, unknown.message!!.contains(UnknownCountryException::class.java.name))
        assertTrue(host.call(service, "getDefaultPrivacyNotice")!!.ok)

        assertTrue(host.call(service, "setDefaultPrivacyNotice", us)!!.ok)
        assertEquals(JSONObject.quote(us), host.call(service, "getDefaultPrivacyNotice")!!.message)
        // Once a default is set, unknown codes fall back to it and known codes keep their own
        // path.
        assertEquals(JSONObject.quote(us), host.call(service, "getPrivacyNoticeByCountryCode", "DE")!!.message)
        assertEquals(JSONObject.quote(fr), host.call(service, "getPrivacyNoticeByCountryCode", "FR")!!.message)

        // Initializing again replaces the table.
        assertTrue(host.call(service, "initializeWithPrivacyNotices", notices(us to listOf("FR")))!!.ok)
        // Initializing again replaces the table: FR now maps to the US file.
        assertEquals(JSONObject.quote(us), host.call(service, "getPrivacyNoticeByCountryCode", "FR")!!.message)
    }

    @Test
    fun showPrivacyNoticeOpensTheDocumentAndSharesIt() {
        val host = started()
        // The second argument sets the screen title; without it the title is "Privacy notice".
        assertTrue(host.call(service, "showPrivacyNotice", "FR", "Avis")!!.ok)
        val screen = host.top as SEPrivacyNoticeActivity
        assertEquals("Avis", screen.title)
        assertTrue(host.show().contains("web page: file:///android_asset/$fr"))

        // Sharing opens a chooser around a text/html ACTION_SEND whose stream points through the
        // module's provider to a byte-for-byte copy of the asset in filesDir.
        host.menu("shareButton")
        val chooser = host.external.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/html", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.se.eeo.seprivacynotice.provider", uri.authority)
        val shared = java.io.File(screen.filesDir, uri.lastPathSegment!!).readBytes()
        assertTrue(shared.contentEquals(screen.assets.open(fr).use { it.readBytes() }))

        host.click("Navigate up")
        assertTrue(screen.isDestroyed)
        assertTrue(host.call(service, "showPrivacyNotice", "US")!!.ok)
        assertEquals("Privacy notice", (host.top as SEPrivacyNoticeActivity).title)
    }

    @Test
    fun showPrivacyNoticeShowsNothingWhileInactiveAndFailsOnAnUnknownCode() {
        val host = started(activate = false)
        // While inactive, showPrivacyNotice answers ok but opens nothing; once active, an unknown
        // code fails.
        assertTrue(host.call(service, "showPrivacyNotice", "FR")!!.ok)
        assertEquals(host.activity, host.top)
        assertTrue(host.call(service, "activate")!!.ok)
        val unknown = host.call(service, "showPrivacyNotice", "DE")!!
        assertEquals("ERROR", unknown.status)
        assertTrue(unknown.message, unknown.message!!.contains(UnknownCountryException::class.java.name))
    }

    @Test
    fun updateSnackbarOverTheWebViewOpensTheNotice() {
        val host = started()
        assertTrue(host.call(service, "notifyPrivacyNoticeUpdated", "US")!!.ok)
        val text = "The privacy notice has been updated. Tap to read it."
        val label = host.views().single { (it as? android.widget.TextView)?.text?.toString() == text }
        // The snackbar label must sit inside the web view's parent, and tapping it opens the US
        // notice with the default title.
        assertTrue(generateSequence(label) { it.parent as? View }.any { it === host.bridge.webView.parent })
        host.click(text)
        val screen = host.top as SEPrivacyNoticeActivity
        assertTrue(host.show().contains("web page: file:///android_asset/$us"))
        assertEquals("Privacy notice", screen.title)
    }

    @Test
    fun busRequestOpensTheNoticeOrRepliesAnError() {
        val host = started()
        // A bus request with a known code opens the notice; awaiting it with 0 gives null, so no
        // reply is sent.
        val shown = host.bus(topic, mapOf("countryCode" to "FR"))
        host.settle(50)
        assertTrue(host.show().contains("web page: file:///android_asset/$fr"))
        host.back()

        val unknown = host.bus(topic, mapOf("countryCode" to "DE"))
        host.settle(50)
        assertEquals(host.activity, host.top)
        assertNull(host.await(shown, 0))
        // An unknown code replies with a map whose seError holds the UnknownCountryException, and
        // no screen opens.
        assertTrue((host.await(unknown)!!.value as Map<*, *>)["seError"] is UnknownCountryException)
    }
}
