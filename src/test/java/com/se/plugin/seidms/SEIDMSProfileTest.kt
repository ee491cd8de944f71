/*
 * Covers the identity plugin's web screens (user profile, manage identity and profile completion),
 * which load pages from the stub server in a web view that the tests drive with web, link and
 * back. Login here also passes gateway settings, so setUserData and sessionTransfer go through the
 * stub's /gateway path. The tests check the page bridges as well: a base64 PDF from the page is
 * opened through the app's file provider, and a chosen file is copied into the cache. Bus requests
 * for the same actions are covered too, along with a refresh activity recreated without a module.
 */
package com.se.plugin.seidms

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.se.eeo.host.Host
import com.se.eeo.host.HostAccountManager
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.activities.AuthResultReceiver
import com.se.module.seidms.activities.EmptyActivity
import idms.IdentityServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SEIDMSProfileTest {

    companion object {
        private lateinit var server: IdentityServer
        /**
         * These minimal PDF bytes serve as both the page's data and the provider's file content,
         * and are compared byte for byte.
         */
        private val pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".toByteArray()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = IdentityServer.start(0, File("target/idms-stub"))
            Host.trust(server.certificate())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    /** The files app of another vendor, whose documents the file chooser returns. */
    class DriveFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("scans/invoice.pdf")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("drive", ".pdf").apply { writeBytes(pdf) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private lateinit var host: Host

    @Before
    fun start() {
        AuthentModule.peekInstance()?.destroy()
        HostAccountManager.reset()
        host = Host.start()
    }

    private fun answer(pending: Host.Pending, millis: Long = 20_000): Host.Answer {
        val end = System.currentTimeMillis() + millis
        // Polls in 200 ms awaits until the deadline and reports the screen on timeout.
        while (System.currentTimeMillis() < end) host.await(pending, 200)?.let { return it }
        throw AssertionError("No answer; the screen shows ${host.show()}")
    }

    private fun call(action: String, vararg args: Any?) = answer(host.cordova("SEIDMSPlugin", action, JSONArray(args.toList())))

    /** Initializes the plugin (with the gateway) and logs in; the tokens answered. */
    private fun logIn(): JSONObject {
        // baseApiUrl points the gateway at the stub, so user data and session transfer requests
        // reach it.
        val credentials = JSONObject().put("clientId", "eeo-app").put("redirectUri", "com.se.eeo:/oauth2redirect")
            .put("redirectUriProfile", "com.se.eeo:/profile").put("applicationName", "EEO").put("env", "prod")
            .put("autodiscoveryEndpoint", server.baseUrl() + "/identity/services/apexrest/oidcsilent/autodiscovery")
            .put("apigeeConfig", JSONObject().put("apiKey", "key").put("apiSecret", "secret").put("baseApiUrl", server.baseUrl() + "/gateway"))
        assertTrue(call("initializeWithCredentials", credentials).ok)
        assertTrue(call("activate").ok)
        val login = host.cordova("SEIDMSPlugin", "login", JSONArray())
        // browse completes the login redirect before the answer is read.
        host.browse()
        return JSONObject(answer(login).message!!)
    }

    /** Waits for the app to ask the profile screen's web view for its page; the page's address. */
    private fun profilePage(): String {
        // Polls every 50 ms for up to 10 s. The web view may not exist yet, and the first URL it
        // is asked to load is returned.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            host.settle(50)
            val view: WebView = host.top.findViewById(com.se.eeo.R.id.webView) ?: continue
            shadowOf(view).lastLoadedUrl?.let { return it }
        }
        throw AssertionError("No page loaded; the screen shows ${host.show()}")
    }

    /**
     * Decodes the id token's payload without verifying it and returns its custom_attributes.
     */
    private fun decodeClaims(token: JSONObject) =
        JSONObject(String(Base64.decode(token.getString("idToken").split(".")[1], Base64.URL_SAFE))).getJSONObject("custom_attributes")

    @Test
    fun userProfileClosesOnItsRedirectOrBack() {
        val tokens = logIn()
        val profile = host.cordova("SEIDMSPlugin", "showUserProfile", JSONArray())
        // The page URL carries the app name and disables cookie consent. A session cookie for the
        // server is set before the page loads.
        assertEquals(server.baseUrl() + "/identity/UserProfile?app=EEO&cookieConsent=disableCookie", profilePage())
        assertTrue(CookieManager.getInstance().getCookie(server.baseUrl())!!.startsWith("sid="))
        host.web()
        assertTrue(host.show().toString(), host.show().any { it.contains("Your profile") && it.contains("alex.martin@example.com") })
        // The Done link's redirect closes the screen, and the answer carries a refreshed access
        // token.
        host.link("Done")
        val closed = JSONObject(answer(profile).message!!)
        assertNotEquals(tokens.getString("accessToken"), closed.getString("accessToken"))

        val again = host.cordova("SEIDMSPlugin", "showUserProfile", JSONArray())
        profilePage()
        host.web()
        // Back also closes the screen, answering tokens with the same refresh token.
        host.back()
        assertEquals(closed.getString("refreshToken"), JSONObject(answer(again).message!!).getString("refreshToken"))

        // The module gone while the user is in another app: back on the page, it closes as cancelled.
        val gone = host.cordova("SEIDMSPlugin", "showUserProfile", JSONArray())
        profilePage()
        // The module is destroyed while the user is away. On return, the screen closes with a
        // "Module instance is null" error.
        assertTrue(call("destroy").ok)
        host.comeBack()
        assertTrue(JSONObject(answer(gone).message!!).getString("description").contains("Module instance is null"))
    }

    @Test
    fun manageIdentityAndCompletionPagesOpen() {
        logIn()
        val manage = host.cordova("SEIDMSPlugin", "showManageIdentity", JSONArray().put(JSONObject()
            .put("identityType", "MOBILE").put("verifyOnly", true).put("cancelLink", true)))
        // The identity type appears lowercased, followed by the two flags, then the app name and
        // the cookie parameter.
        assertTrue(profilePage().endsWith("/identity/manageidentity?identityType=mobile&verifyOnly=true&cancelLink=true&app=EEO&cookieConsent=disableCookie"))
        host.web()
        assertTrue(host.show().any { it.contains("Manage your mobile (verify only)") })
        host.link("Cancel")
        assertTrue(answer(manage).ok)

        // An identityType of email is rejected with an IllegalArgumentException.
        val unknown = call("showManageIdentity", JSONObject().put("identityType", "email"))
        assertEquals("java.lang.IllegalArgumentException", JSONObject(unknown.message!!).getString("type"))

        val completion = host.cordova("SEIDMSPlugin", "showUserProfileCompletion", JSONArray())
        assertTrue(profilePage().contains("/identity/profilevalidationwork?app=EEO"))
        host.web()
        assertTrue(host.show().any { it.contains("Complete your profile") })
        host.link("Done")
        assertTrue(answer(completion).ok)
    }

    @Test
    fun pageHandsOverAPdfAndTakesAChosenFile() {
        logIn()
        host.cordova("SEIDMSPlugin", "showUserProfile", JSONArray())
        profilePage()
        host.web()

        // The page's blob bridge receives a PDF data URL. The app writes the bytes behind its own
        // file provider and fires a view intent with a read grant.
        host.script("ProfileJSHandler.getBase64FromBlobData", "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP))
        val viewer = host.external.last()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertEquals("com.se.eeo.seidms.provider", viewer.data!!.authority)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(pdf, host.top.contentResolver.openInputStream(viewer.data!!)!!.readBytes())

        // The provider exists only from here on; onShowFileChooser is called directly on the web
        // view's chrome client.
        Robolectric.setupContentProvider(DriveFiles::class.java, "com.google.android.apps.docs.storage")
        var chosen: Array<Uri>? = null
        val view = host.top.findViewById<WebView>(com.se.eeo.R.id.webView)
        shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        })
        host.settle(100)
        assertEquals(Intent.ACTION_CHOOSER, host.external.last().action)
        // Simulates picking the document. The app copies it into the cache under the last part of
        // the display name, so "scans/invoice.pdf" becomes "invoice.pdf".
        host.reply(Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.google.android.apps.docs.storage/document/42")))
        val copy = File(chosen!!.single().path!!)
        assertEquals(File(host.top.cacheDir, "invoice.pdf"), copy)
        assertArrayEquals(pdf, copy.readBytes())
    }

    @Test
    fun userDataAndSessionTransferGoThroughTheGateway() {
        logIn()
        // The gateway answers the updated user. A refresh then shows the change in the new id
        // token's claims.
        val set = JSONObject(call("setUserData", JSONObject().put("classLevel2", "Installer")).message!!)
        assertEquals("updated", set.getString("status"))
        assertEquals("Installer", set.getJSONObject("user").getString("classLevel2"))
        assertEquals("Installer", decodeClaims(JSONObject(call("refreshToken", false).message!!)).getString("classLevel2"))

        val transfer = call("sessionTransfer", JSONObject().put("targetAppName", "Other").put("openWebsite", true))
        // The message is a quoted JSON string, and wrapping it in an object lets JSONObject
        // unquote it.
        val link = JSONObject("{\"link\":${transfer.message}}").getString("link")
        assertTrue(link, link.startsWith(server.baseUrl() + "/identity/sessiontransfer?code="))
        // openWebsite fires the session transfer link externally, and browse follows it on the
        // server.
        host.settle(200)
        assertEquals(link, host.external.last().dataString)
        assertTrue(host.browse()!!.startsWith(server.baseUrl() + "/identity/sessiontransfer"))
    }

    /** A bus request and its reply. */
    private fun request(topic: String, data: Map<String, Any?>, during: () -> Unit = {}): Map<String, Any?> {
        val pending = host.bus(topic, data)
        // Once the request is sent, during runs the screen steps while the reply is pending; the
        // reply is then awaited for up to 10 s.
        host.settle(200)
        during()
        val end = System.currentTimeMillis() + 10_000
        var reply: Host.Answer? = null
        while (reply == null && System.currentTimeMillis() < end) reply = host.await(pending)
        @Suppress("UNCHECKED_CAST")
        return reply!!.value as Map<String, Any?>
    }

    @Test
    fun busRequestsOpenTheCompletionRefreshAndSetUserData() {
        val tokens = logIn()
        val completion = request("seidms.showprofilecompletion", emptyMap()) {
            assertTrue(profilePage().contains("/identity/profilevalidationwork"))
            host.web()
            host.link("Done")
        }
        // Completion over the bus replies tokens with an unchanged refresh token.
        assertEquals(tokens.getString("refreshToken"), completion["refreshToken"])

        val refreshed = request("seidms.refreshtoken", mapOf("activity" to true))
        assertEquals(setOf("accessToken", "refreshToken", "idToken"), refreshed.keys)
        // A refresh with an activity replies a new access token.
        assertNotEquals(completion["accessToken"], refreshed["accessToken"])

        val set = request("seidms.setuserdata", mapOf("mobilePhone" to "+33611111111"))
        // The setuserdata reply carries the updated user map.
        assertEquals("+33611111111", (set["user"] as Map<*, *>)["mobilePhone"])

        // The refresh screen restored in a new process, without the module: an error, and it closes.
        AuthentModule.peekInstance()!!.destroy()
        var reply: Bundle? = null
        // The screen is built directly with only the receiver extra, as if restored. With no
        // module it finishes on create and sends a "Module instance is null" error.
        val restored = Robolectric.buildActivity(EmptyActivity::class.java, Intent(host.activity, EmptyActivity::class.java)
            .putExtra("resultReceiverExtra", AuthResultReceiver { reply = it })).create().get()
        assertTrue(restored.isFinishing)
        assertTrue(reply!!.getSerializable("seError").toString().contains("Module instance is null"))
    }
}
