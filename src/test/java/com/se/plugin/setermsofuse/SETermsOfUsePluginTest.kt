package com.se.plugin.setermsofuse

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import app.bus.BusMessage
import app.bus.RequestHandler
import app.termsofuse.TermsOfUseModule
import com.se.eeo.R
import com.se.eeo.host.Host
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.setermsofuse.activities.SETermsOfUseAcceptanceActivity
import com.se.module.setermsofuse.activities.SETermsOfUseConsultationActivity
import com.se.module.setermsofuse.activities.SETermsOfUseFeatureAcceptanceActivity
import com.se.module.setermsofuse.activities.SETermsOfUseRawDisplayActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SETermsOfUsePluginTest {

    private val plugin = "SETermsOfUsePlugin"

    private fun terms(fr: String = "terms/fr.html") = JSONArray()
        .put(JSONObject().put("keys", JSONArray().put("FR")).put("path", fr))
        .put(JSONObject().put("keys", JSONArray().put("US").put("GB")).put("path", "terms/terms_of_use.html"))
        .put(JSONObject().put("keys", JSONArray().put("FR")).put("path", "terms/maps.html").put("featureName", "Maps"))

    private fun config(checkbox: Boolean = false, privacy: Boolean = false) = JSONObject()
        .put("backgroundImage", "ic_shortcut.png").put("applicationName", "Demo").put("isEcoStruxure", true)
        .put("hasPrivacyNotice", privacy).put("displayAcceptanceCheckbox", checkbox)

    private fun start(config: JSONObject = config()): Host {
        TermsOfUseModule.getInstance()?.clearInstance()
        val host = Host.start()
        assertTrue(host.call(plugin, "initializeWithTermsOfUse", terms(), config)!!.ok)
        assertTrue(host.call(plugin, "activate")!!.ok)
        return host
    }

    private fun Host.require(vararg args: String) =
        cordova(plugin, if (args.size == 1) "requireTermsOfUseAcceptance" else "featureRequireTermsOfUseAcceptance", JSONArray(args.toList()))

    private fun Host.lines() = show().joinToString("\n")

    private fun value(answer: Host.Answer?) = JSONTokener(answer!!.message).nextValue()

    @Test
    fun initializeActivateUpdateDeactivateDestroy() {
        val host = start()
        val module = TermsOfUseModule.getInstance()!!
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        assertTrue(host.call(plugin, "updateConfiguration", JSONObject().put("applicationName", "Other")
            .put("androidBackgroundImageScaleType", "CENTER"))!!.ok)
        assertEquals("Other", module.config.applicationName)
        assertEquals(ImageView.ScaleType.CENTER, module.config.backgroundImageScaleType)

        // Initializing again takes the new terms and configuration.
        assertTrue(host.call(plugin, "initializeWithTermsOfUse", terms("terms/fr2.html"), config())!!.ok)
        assertEquals("Demo", module.config.applicationName)
        assertEquals("terms/fr2.html", value(host.call(plugin, "getSETermsOfUseByKey", "FR")))

        assertTrue(host.call(plugin, "deactivate", "Home")!!.ok)
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        assertTrue(host.call(plugin, "requireTermsOfUseAcceptance", "FR")!!.message!!.contains("Module_deactivated"))

        assertTrue(host.call(plugin, "destroy")!!.ok)
        assertEquals(null, TermsOfUseModule.getInstance())
        assertTrue(host.call(plugin, "activate")!!.message!!.contains("Module not found"))
    }

    @Test
    fun defaultKeyAndPathsByKey() {
        val host = start()
        assertTrue(host.call(plugin, "setDefaultTermsOfUse", "US")!!.ok)
        assertEquals("\"US\"", host.call(plugin, "getDefaultTermsOfUse")!!.message)
        assertEquals("terms/terms_of_use.html", value(host.call(plugin, "getSETermsOfUseByKey", "GB")))
        val unknown = host.call(plugin, "getSETermsOfUseByKey", "DE")!!
        assertEquals("ERROR", unknown.status)
        assertTrue(unknown.message, unknown.message!!.contains("SEUnknownKeyException"))
        assertEquals("ERROR", host.call(plugin, "requireTermsOfUseAcceptance", "DE")!!.status)
    }

    @Test
    fun acceptanceIsAskedForNewAndUpdatedDocumentsOnly() {
        val host = start(config(checkbox = true))
        val first = host.require("FR")
        host.await(first)
        val screen = host.top as SETermsOfUseAcceptanceActivity
        assertTrue(host.lines(), host.lines().contains("Demo\nBy tapping Accept, you agree to the terms of use.\nappcompatcheckbox off"))
        assertNotNull(screen.binding.logo.drawable)
        assertTrue(host.lines().contains("button (disabled): Accept"))
        host.click("I have read the terms of use")
        host.click("Accept")
        assertEquals("OK", host.await(first)!!.status)
        assertTrue(screen.isFinishing)

        assertTrue(host.await(host.require("FR"))!!.ok)
        assertFalse(host.top is SETermsOfUseAcceptanceActivity)

        host.call(plugin, "initializeWithTermsOfUse", terms("terms/fr2.html"), config())
        val updated = host.require("FR")
        host.await(updated)
        assertTrue(host.lines(), host.lines().contains("The terms of use have been updated. By tapping Accept"))
        host.click("Accept")
        assertTrue(host.await(updated)!!.ok)
    }

    @Test
    fun acceptanceDataConsultationAndTermsLink() {
        val host = start()
        assertEquals("ERROR", host.call(plugin, "showTermsOfUseForConsultation", "FR")!!.status)
        host.await(host.require("FR"))
        host.click("terms of use")
        assertTrue(host.top is SETermsOfUseRawDisplayActivity)
        assertTrue(host.lines().contains("web page: file:///android_asset/terms/fr.html"))
        shadowOf(host.top).clickMenuItem(android.R.id.home)
        host.settle(50)
        host.click("Accept")

        val data = JSONObject(host.call(plugin, "getAcceptanceData")!!.message!!)
        assertEquals(listOf("FR", "fr.html", "terms/fr.html"), listOf(data["key"], data["fileName"], data["filePath"]))
        assertFalse(data.has("version"))

        assertTrue(host.call(plugin, "showTermsOfUseForConsultation", "FR")!!.ok)
        host.settle(50)
        val consultation = host.top as SETermsOfUseConsultationActivity
        val date = android.text.format.DateFormat.getLongDateFormat(consultation).format(data.getLong("date"))
        assertEquals(date, consultation.findViewById<TextView>(R.id.dateText).text.toString())
        assertTrue(host.lines().contains("web page: file:///android_asset/terms/fr.html"))
    }

    @Test
    fun featureTermsAreAcceptedOnTheirOwn() {
        val host = start()
        assertEquals("ERROR", host.call(plugin, "featureGetDefaultTermsOfUse", "Nav")!!.status)
        assertTrue(host.call(plugin, "featureSetDefaultTermsOfUse", "Maps", "FR")!!.ok)
        assertEquals("\"FR\"", host.call(plugin, "featureGetDefaultTermsOfUse", "Maps")!!.message)
        assertEquals("terms/maps.html", value(host.call(plugin, "featureGetSETermsOfUseByKey", "Maps", "FR")))
        host.call(plugin, "featureUpdateConfiguration", "Maps", JSONObject().put("strings",
            JSONObject().put("labelFeatTitleTou", "Maps terms").put("labelFeatButtonAccept", "I agree")))

        val accept = host.require("Maps", "FR")
        host.await(accept)
        assertTrue(host.top is SETermsOfUseFeatureAcceptanceActivity)
        assertTrue(host.lines(), host.lines().contains("title: Maps terms"))
        assertTrue(host.lines().contains("button (disabled): I agree"))
        host.scroll()
        host.click("I agree")
        assertTrue(host.await(accept)!!.ok)

        assertEquals("terms/maps.html", JSONObject(host.call(plugin, "featureGetAcceptanceData", "Maps")!!.message!!)["filePath"])
        assertEquals(JSONObject.NULL, value(host.call(plugin, "getAcceptanceData")))
        assertTrue(host.await(host.require("Maps", "FR"))!!.ok)
        assertTrue(host.call(plugin, "featureShowTermsOfUseForConsultation", "Maps", "FR")!!.ok)
        host.settle(50)
        assertTrue(host.top is SETermsOfUseConsultationActivity)
    }

    @Test
    fun featureScreenAcceptsAShortDocumentAndAnswersWhenLeft() {
        val host = start()
        val left = host.require("Maps", "FR")
        host.await(left)
        host.back()
        assertTrue(host.await(left)!!.message!!.contains("Terms_not_accepted"))

        host.await(host.require("Maps", "FR"))
        val webView = host.views().filterIsInstance<WebView>().single()
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertTrue(host.lines(), host.lines().contains("button: Accept"))
    }

    @Test
    fun shareSendsTheDocumentThroughTheFileProvider() {
        val host = start()
        host.await(host.require("US"))
        host.menu("shareButton")
        val chooser = host.external.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.se.eeo.setermsofuse.provider/setermsofuse_files/terms_of_use.html", uri.toString())
        assertTrue(File(host.activity.filesDir, "terms_of_use.html").readText().contains("Terms of use"))
    }

    @Test
    fun defaultDocumentTakesTheEnglishLabelAndPrivacyLinkAsksTheBus() {
        val host = start(config(privacy = true))
        host.call(plugin, "setDefaultTermsOfUse", "US")
        host.await(host.require("GB"))
        assertTrue(host.lines(), host.lines().contains("The terms of use are shown in English. By tapping Accept, you agree to the terms of use and acknowledge the privacy notice."))

        var asked: Any? = null
        SEBus.subscribe("seprivacynotice.showprivacynotice", object : RequestHandler {
            override fun handleMessage(message: Any?, callback: (response: Any?) -> Unit) {
                asked = (message as BusMessage).data["countryCode"]
                callback(mapOf("seError" to Exception("no notice")))
            }
        })
        host.click("privacy notice")
        assertEquals("GB", asked)
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast())

        host.click("Accept")
        host.call(plugin, "updateConfiguration", JSONObject().put("strings",
            JSONObject().put("labelTouUpdated", "Changed <a href=\"terms\">terms</a>")))
        host.await(host.require("FR"))
        assertTrue(host.lines(), host.lines().contains("eeo\nDemo\nChanged terms\nbutton: Accept"))
    }
}
