/*
 * Fetches an OpenID discovery document through AppAuth and turns it into a
 * ClientEndpointsConfiguration. performAutoDiscovery starts the fetch and hands the resulting
 * AuthorizationServiceConfiguration to generateClientConfiguration. That method takes the
 * authorization and token endpoints as given and derives the userinfo and revocation endpoints.
 * Those two prefer values from the document; otherwise they use the authorization host plus a
 * fixed path, choosing the China or global path by whether the document lists the chatter_api
 * scope. Every outcome reaches the caller only through the Result callback.
 */
package com.se.module.seidms.helpers

import android.net.Uri
import com.se.module.seidms.exception.SSOServiceException
import com.se.module.seidms.model.ClientEndpointsConfiguration
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import org.json.JSONException

object AutoDiscoveryHelper {
    private const val TAG = "AutoDiscoveryHelper"
    const val CHATTER_API = "chatter_api"

    private const val GLOBAL_USER_INFO_ENDPOINT_SUFFIX = "/identity/services/oauth2/userinfo"
    private const val CHINA_USER_INFO_ENDPOINT_SUFFIX = "/accessmanager/oauth2/se/userinfo"

    private const val REVOCATION_ENDPOINT_KEY = "revocation_endpoint"
    private const val GLOBAL_REVOKE_ENDPOINT_SUFFIX = "/identity/services/oauth2/revoke"
    private const val CHINA_REVOKE_ENDPOINT_SUFFIX = "/accessmanager/oauth2/se/revoke"

    @Throws(SSOServiceException::class)
    fun generateClientConfiguration(serviceConfiguration: AuthorizationServiceConfiguration, environment: Int): ClientEndpointsConfiguration {
        val discoveryTokenEndpoint = serviceConfiguration.tokenEndpoint.toString()
        val discoveryAuthorizationEndpoint = serviceConfiguration.authorizationEndpoint
        // Keeps only the scheme and authority (host plus any port) and drops the path, so the
        // fallback suffixes below are appended to the bare host.
        val authorityHost = discoveryAuthorizationEndpoint.scheme + "://" + discoveryAuthorizationEndpoint.authority

        // Checked before any endpoint is derived, since the China test and the userinfo and
        // revocation lookups all read this document.
        val discoveryDoc = serviceConfiguration.discoveryDoc ?: throw SSOServiceException.createAutodiscoveryError("discoveryDoc is null", null)

        // A document whose supported scopes lack chatter_api is treated as the China deployment.
        // This flag picks the fallback paths and is stored in the returned configuration.
        val isChina = !discoveryDoc.scopesSupported.contains(CHATTER_API)

        val userInfoEndpoint = getUserInfoEndpoint(discoveryDoc, authorityHost, isChina)
        val revokeEndpoint = getRevokeEndpoint(discoveryDoc, authorityHost, isChina)

        SEIDMSLog.debug("""[AutoDiscoveryHelper] authorityHost=$authorityHost
                    discoveryAuthorizationEndpoint=$discoveryAuthorizationEndpoint
                    revokeEndpoint=$revokeEndpoint
                    tokenEndpoint=$discoveryTokenEndpoint
                    isChina=$isChina
                    userInfoEndpoint=$userInfoEndpoint
                    """.trimIndent()
        )

        return ClientEndpointsConfiguration(
            authorityHost,
            discoveryAuthorizationEndpoint.toString(),
            revokeEndpoint,
            discoveryTokenEndpoint,
            userInfoEndpoint,
            isChina,
            environment
        )
    }

    private fun getRevokeEndpoint(discoveryDoc: AuthorizationServiceDiscovery?, authorityHost: String, isChina: Boolean): String {
        var revokeEndpoint: String? = null

        // getString throws JSONException when revocation_endpoint is absent. The exception is
        // caught and logged so the fallback below runs instead of failing discovery. A null
        // docJson also leaves the value null and reaches the same fallback.
        try {
            revokeEndpoint = discoveryDoc?.docJson?.getString(REVOCATION_ENDPOINT_KEY)
        } catch (e: JSONException) {
            SEIDMSLog.error("[AutoDiscoveryHelper] revocation_endpoint parameter not found")
        }

        if (revokeEndpoint == null) {
            revokeEndpoint = if (isChina) {
                authorityHost + CHINA_REVOKE_ENDPOINT_SUFFIX
            } else {
                authorityHost + GLOBAL_REVOKE_ENDPOINT_SUFFIX
            }
        }
        return revokeEndpoint
    }

    private fun getUserInfoEndpoint(
        discoveryDoc: AuthorizationServiceDiscovery?,
        authorityHost: String,
        isChina: Boolean
    ): String {
        // The document's userinfo endpoint wins when present; a suffix is appended to
        // authorityHost only when it is absent.
        return if (discoveryDoc != null && discoveryDoc.userinfoEndpoint != null) {
            discoveryDoc.userinfoEndpoint.toString()
        } else if (isChina) {
            authorityHost + CHINA_USER_INFO_ENDPOINT_SUFFIX
        } else authorityHost + GLOBAL_USER_INFO_ENDPOINT_SUFFIX
    }

    /**
     * The callback is called once per fetch, on exactly one of three paths: a fetch error, a
     * missing document, or the built configuration.
     */
    fun performAutoDiscovery(discoveryUri: Uri, environment: Int, callback: (Result<ClientEndpointsConfiguration>) -> Unit) {
        AuthorizationServiceConfiguration.fetchFromUrl(
            discoveryUri,
            { configuration: AuthorizationServiceConfiguration?, ex: AuthorizationException? ->
                if (ex != null) {
                    callback(Result.failure(SSOServiceException.createAutodiscoveryError(ex.errorDescription, ex)))
                } else if (configuration?.discoveryDoc == null) {
                    callback(Result.failure(SSOServiceException.createAutodiscoveryError("discoveryDoc is null", ex)))
                } else {
                    // Exceptions thrown while building the configuration, such as the
                    // autodiscovery error, become a failed Result instead of escaping the AppAuth
                    // callback.
                    try {
                        val clientConfiguration = generateClientConfiguration(configuration, environment)
                        callback(Result.success(clientConfiguration))
                    } catch (ex: Exception) {
                        callback(Result.failure(ex))
                    }
                }
            },
            { uri: Uri -> URL(uri.toString()).openConnection() as HttpsURLConnection }
        )
    }
}
