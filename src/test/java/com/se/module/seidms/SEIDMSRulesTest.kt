/*
 * Pins the identity module's rules under Robolectric. It covers per-client token storage and its
 * JSON round trip, credentials and endpoint configs built from JSON, and auto-discovery telling
 * global from China configurations. It also covers scope removal from token requests, ID token
 * claims written to secure preferences, account types chosen by environment, profile-page close
 * markers, and PDF writing. Each test builds its own inputs. CredentialStorage.clientCredential is
 * a shared static that the account-type test sets and puts back to null.
 */
package com.se.module.seidms

import android.net.Uri
import android.util.Base64
import app.securestore.SecurePrefs
import com.se.eeo.host.AndroidKeyStore
import com.se.module.seidms.accountmanager.AccountTypes
import com.se.module.seidms.accountmanager.AuthenticatorHelper
import com.se.module.seidms.activities.ProfileActivity
import com.se.module.seidms.helpers.AutoDiscoveryHelper
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.TokenStorage
import com.se.module.seidms.storage.CredentialStorage
import com.se.plugin.seidms.SEIDMSPlugin
import documents.PdfOpener
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.TokenRequest
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SEIDMSRulesTest {

    /**
     * Read on each use, so every test gets the application of its own Robolectric run.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun tokensAreStoredPerClient() {
        val storage = TokenStorage()
        storage.addToken("eeo-app", "token-a")
        storage.addClientCredentialsJsonString("eeo-app", "{\"ClientId\":\"eeo-app\"}")
        storage.addToken("eeo-companion", "token-b")
        // A second token for eeo-app replaces token-a but keeps the client's first position. After
        // the round trip the entries read eeo-app to token-a2, then eeo-companion.
        storage.addToken("eeo-app", "token-a2")

        // The assertions run on a copy parsed from the serialized string, so they cover
        // serialization as well as the in-memory map.
        val stored = TokenStorage.fromJsonString(storage.jsonSerializeString())
        assertEquals(listOf("eeo-app" to "token-a2", "eeo-companion" to "token-b"), stored.getStoredTokensEntries().map { it.key to it.value })
        assertEquals("eeo-app", stored.getFirstStoredClientId())
        assertEquals("{\"ClientId\":\"eeo-app\"}", stored.getClientCredentialsJsonString("eeo-app"))
        // A null JSON string yields an empty storage rather than an exception.
        assertTrue(TokenStorage.fromJsonString(null).tokensMap.isEmpty())
    }

    @Test
    fun credentialsAndEndpointsTravelAsJson() {
        val plugin = SEIDMSPlugin()
        val config = JSONObject().put("clientId", "eeo-app").put("redirectUri", "com.se.eeo:/cb")
            .put("redirectUriProfile", "com.se.eeo:/profile").put("applicationName", "EEO").put("env", "UAT")
        // The credential is serialized and parsed back before checking. env "UAT" gives
        // environment 1 and the UAT auto-discovery URL, and with no secret the authentication type
        // is client_secret_post.
        val credential = ClientCredential.fromJson(plugin.getClientCredentialsFromJSONObject(config).jsonSerialize().toString())
        assertEquals(1, credential.environment)
        assertEquals(ClientCredential.AUTO_DISCOVERY_UAT, credential.autodiscoveryUrl)
        assertNull(credential.clientSecret)
        assertEquals("client_secret_post", credential.clientAuthenticationType)
        // Both calls mutate the same config object in place. An unknown env such as "qa" raises
        // IllegalArgumentException, while a known env with redirectUri removed raises
        // JSONException.
        assertThrows(IllegalArgumentException::class.java) { plugin.getClientCredentialsFromJSONObject(config.put("env", "qa")) }
        assertThrows(JSONException::class.java) { plugin.getClientCredentialsFromJSONObject(config.put("env", "dev").apply { remove("redirectUri") }) }

        val endpoints = ClientEndpointsConfiguration("https://idp", "https://idp/authorize", "https://idp/revoke",
            "https://idp/token", "https://idp/userinfo", false, 3)
        val back = ClientEndpointsConfiguration.fromJson(endpoints.jsonSerialize().toString())
        // Comparing the two serialized strings checks every field of the round trip at once.
        assertEquals(endpoints.jsonSerialize().toString(), back.jsonSerialize().toString())
        // An empty string is not JSON, so fromJson throws rather than returning defaults.
        assertThrows(JSONException::class.java) { ClientEndpointsConfiguration.fromJson("") }
    }

    @Test
    fun discoveryTellsGlobalFromChina() {
        // Builds a discovery document with the required members, the given scopes and optional
        // extra members, then derives a client configuration for environment 2.
        fun endpoints(scopes: String, extra: String) = AutoDiscoveryHelper.generateClientConfiguration(
            AuthorizationServiceConfiguration(AuthorizationServiceDiscovery(JSONObject("""{"issuer":"https://idp",
                "authorization_endpoint":"https://idp/a","token_endpoint":"https://idp/t","jwks_uri":"https://idp/k",
                "response_types_supported":["code"],"subject_types_supported":["public"],
                "id_token_signing_alg_values_supported":["none"],"scopes_supported":[$scopes]$extra}"""))), 2)

        // The first document lists chatter_api and has a revocation_endpoint, and it is read as
        // global, with the revoke endpoint taken from discovery.
        val global = endpoints("\"openid\",\"chatter_api\"", ",\"revocation_endpoint\":\"https://idp/r\"")
        assertFalse(global.isChina)
        assertEquals("https://idp/r", global.revokeEndpoint)
        // The document has no userinfo_endpoint, so the user-info URL is built from the issuer
        // plus a fixed path.
        assertEquals("https://idp/identity/services/oauth2/userinfo", global.userInfoEndpoint)
        // Without chatter_api or a revocation endpoint the result is China, and its revoke
        // endpoint is built from the issuer.
        val china = endpoints("\"openid\"", "")
        assertTrue(china.isChina)
        assertEquals("https://idp/accessmanager/oauth2/se/revoke", china.revokeEndpoint)
        assertEquals(2, china.environment)
    }

    @Test
    fun tokenRequestsLoseOnlyTheirScope() {
        val configuration = AuthorizationServiceConfiguration(Uri.parse("https://idp/a"), Uri.parse("https://idp/t"))
        val request = TokenRequest.Builder(configuration, "eeo-app").setGrantType(GrantTypeValues.REFRESH_TOKEN)
            .setRefreshToken("r1").setScope("openid profile").setAdditionalParameters(mapOf("app" to "EEO")).build()
        // The request is rebuilt against the same configuration. Only the scope parameter may be
        // dropped; grant type, refresh token and the extra app parameter must come through
        // unchanged.
        val sent = AuthenticatorHelper.removeScope(request, configuration)
        assertNull(sent.scope)
        assertEquals(request.getRequestParameters() - "scope", sent.getRequestParameters())
    }

    @Test
    fun idTokenClaimsFillTheProfile() {
        // Installs the test AndroidKeyStore before any SecurePrefs write.
        AndroidKeyStore.install()
        val claims = JSONObject().put("sub", "fed-9").put("custom_attributes", JSONObject()
            .put("email", "Ana.Lopez@Example.com").put("federatedId", "fed-9").put("address", JSONObject().put("city", "Lyon")))
        // A token of three dot-separated parts: a fixed first segment, the claims as unpadded,
        // unwrapped URL-safe Base64, and an empty last part.
        val idToken = "e30." + Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + "."

        val saved = userprofile.UserProfileStore.parseIdToken(idToken, context)
        // The saved map flattens custom_attributes, taking city out of the nested address object
        // and keeping the email's original case.
        assertEquals(mapOf("email" to "Ana.Lopez@Example.com", "federatedId" to "fed-9", "city" to "Lyon"), saved)
        assertEquals("Lyon", SecurePrefs.getString(context, "ciam_userprofile_preferences", "city", null))
        // The settings copy of the email is lowercased, and federatedId is stored as seuser_id.
        assertEquals("ana.lopez@example.com", SecurePrefs.getString(context, "settings_preferences", "seemail", null))
        assertEquals("fed-9", SecurePrefs.getString(context, "settings_preferences", "seuser_id", null))
        // clearAll also removes the settings_preferences entries, not only the profile store.
        userprofile.UserProfileStore.clearAll(context)
        assertNull(SecurePrefs.getString(context, "settings_preferences", "seemail", null))
    }

    @Test
    fun environmentGivesTheAccountType() {
        // Environments 0 to 3 give the sit, uat, ppr and production account types; 4 falls back to
        // sit.
        val types = (0..4).map { AccountTypes.getAccountType(it, context.resources) }
        assertEquals(listOf("com.se.seidms.sit", "com.se.seidms.uat", "com.se.seidms.ppr", "com.se.seidms", "com.se.seidms.sit"), types)
        // With no credential stored the production type is used; a credential with environment 1
        // gives uat. Resetting to null at the end keeps the static from reaching other tests.
        CredentialStorage.clientCredential = null
        assertEquals("com.se.seidms", AccountTypes.getAccountType(context.resources))
        CredentialStorage.clientCredential = ClientCredential("eeo-app", "com.se.eeo:/cb", "", null, "EEO", null, 1)
        assertEquals("com.se.seidms.uat", AccountTypes.getAccountType(context.resources))
        CredentialStorage.clientCredential = null
    }

    @Test
    fun profilePagesCloseOnTheirMarkers() {
        // A page counts as a redirect when it starts with redirectUriProfile, when its query holds
        // the percent-encoded redirectUri, or when it is on the identity login path. A
        // user-profile page with app=EEO does not count.
        val credential = ClientCredential("eeo-app", "com.se.eeo:/cb", "com.se.eeo:/profile", null, "EEO", null, 3)
        assertTrue(ProfileActivity.isRedirectUrl("com.se.eeo:/profile?done=1", credential))
        assertTrue(ProfileActivity.isRedirectUrl("https://idp/next?to=com.se.eeo%3A%2Fcb", credential))
        assertTrue(ProfileActivity.isRedirectUrl("https://idp/identity/idp/login?app=null", credential))
        assertFalse(ProfileActivity.isRedirectUrl("https://idp/identity/UserProfile?app=EEO", credential))
    }

    @Test
    fun pdfsAreWrittenForTheFileProviderAndBlobsScripted() {
        // A plain https PDF URL gives an empty script. A blob URL gives an XHR script with its
        // single quote escaped, and that script passes the base64 data to ProfileJSHandler.
        assertEquals("", PdfOpener.blobScript("https://idp/codes.pdf"))
        val script = PdfOpener.blobScript("blob:https://idp/it's")
        assertTrue(script.contains("xhr.open('GET', 'blob:https://idp/it\\'s', true);"))
        assertTrue(script.contains("ProfileJSHandler.getBase64FromBlobData(base64data);"))

        PdfOpener.writeBytesToUri(byteArrayOf(9), "codes.pdf", context)
        // The "../downloads/" prefix is dropped and only the file name is kept under the
        // provider's files path, so the URI is the same as for a plain "codes.pdf".
        val uri = PdfOpener.writeBytesToUri(byteArrayOf(1, 2, 3), "../downloads/codes.pdf", context)
        assertEquals("content://com.se.eeo.seidms.provider/files/codes.pdf", uri.toString())
        // Reading back through the content resolver returns the bytes of the last write, not the
        // earlier single byte.
        assertArrayEquals(byteArrayOf(1, 2, 3), context.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
