/*
 * Runs a single sign-on flow that turns an existing access token into a fresh OAuth authorization
 * code and token set for a client, then saves the account and publishes the result.
 * runSSOAndSaveAccount builds an authorization request, prepareSSOCookie turns the token into a
 * session cookie, and callSSOWebPageRequest issues the authorization GET with that cookie.
 * followSSORedirections inspects each response for a redirect Location, a match of the client
 * redirect URL in the body, or a scripted page redirect, and loops back into callSSOWebPageRequest
 * until a redirect carrying the code appears. performSSOTokenExchange then exchanges the code
 * through AppAuth, and results and errors reach the caller as an AuthState.
 */
package com.se.module.seidms.accountmanager

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.analytics.Analytics
import app.auth.apigee.AuthStateBroadcaster
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.exception.SSOServiceException
import com.se.module.seidms.helpers.OkHttpHelper
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.model.BaseCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.SSOAuthStateToken
import documents.UrlHostParser
import java.net.HttpCookie
import java.util.regex.Matcher
import java.util.regex.Pattern
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import okhttp3.Headers
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import userprofile.UserProfileStore

/**
 * Holds only constants, so each call works purely on its arguments and reports through the
 * callback it was given.
 */
object SSOHelper {
    /**
     * Used as the error field of the error states built by the redirect and exchange steps.
     */
    private const val SSO_FAILED_ERROR = "SSO request failed"
    private const val TAG = "SSOHelper"
    /**
     * Marker that must appear in a page body before findWebSSOLocationRedirection scans it for a
     * window.location.replace call.
     */
    private const val REDIRECT_ON_LOAD_JS_FUNCTION_NAME = "redirectOnLoad"


    /**
     * Performs one hop of the redirect walk: GETs requestUrl and hands the response to
     * followSSORedirections, which may call back here with the next location, so the two methods
     * recurse until an app redirect or an error ends the chain.
     */
    internal fun callSSOWebPageRequest(
        context: Context,
        authRequest: AuthorizationRequest,
        requestUrl: String,
        headers: Headers,
        clientCredential: BaseCredential,
        ssoPerformedCallback: (AuthState?) -> Unit
    ) {
        // The cookie headers go only to the authorization host or its subdomains; for auth host
        // login.example.com, a request to a.login.example.com carries them while one to
        // example.com gets an empty header set.
        val requestHeaders = if (isCookieHost(requestUrl, authRequest)) headers else Headers.Builder().build()
        OkHttpHelper.get(requestUrl, headers = requestHeaders) { result ->
            result.onSuccess { response ->
                SSOHelper.followSSORedirections(
                    context,
                    response,
                    authRequest,
                    headers,
                    clientCredential,
                    ssoPerformedCallback
                )
            }
            // There is no HTTP response on transport failure, so the error state uses code 0 and
            // the exception text.
            result.onFailure { exception ->
                // Handle the failure case
                ssoPerformedCallback(
                    createAuthStateWithError(
                        0, SSO_FAILED_ERROR, "[$TAG] SSO failed: $exception"
                    )
                )
            }
        }

    }

    /**
     * The leading dot in the suffix test keeps a host such as otherlogin.example.com from matching
     * login.example.com; a missing host on either side counts as no match, so no headers are sent.
     */
    private fun isCookieHost(requestUrl: String, authRequest: AuthorizationRequest): Boolean {
        val cookieHost = authRequest.toUri().host ?: return false
        val host = Uri.parse(requestUrl).host ?: return false
        return host.equals(cookieHost, ignoreCase = true) ||
            host.endsWith(".$cookieHost", ignoreCase = true)
    }

    /**
     * Builds an AuthState with no authorization response, holding only an OAuth authorization
     * error built from the given code and texts.
     */
    private fun createAuthStateWithError(
        code: Int, error: String, errorDescription: String, cause: Throwable? = null
    ): AuthState {
        return AuthState(
            null,
            createAuthorizationError(code, error, errorDescription, cause))
    }

    /**
     * Wraps the values as an AppAuth authorization-error exception with no error URI; cause may be
     * null.
     */
    internal fun createAuthorizationError(
        code: Int, error: String, errorDescription: String?, cause: Throwable? = null
    ): AuthorizationException {
        return AuthorizationException(
            AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
            code,
            error,
            errorDescription,
            null,
            cause
        )
    }

    /**
     * Builds a Set-Cookie style line that always ends with the secure flag and omits the version,
     * e.g. name sid, value abc, domain d.com, path / gives "sid=abc; domain=d.com; path=/;
     * secure".
     */
    fun createCookieString(httpCookie: HttpCookie): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(httpCookie.name).append("=")
        stringBuilder.append(httpCookie.value)
        stringBuilder.append("; domain=")
        stringBuilder.append(httpCookie.domain)
        stringBuilder.append("; path=")
        stringBuilder.append(httpCookie.path)
        stringBuilder.append("; secure")
        return stringBuilder.toString()
    }


    /**
     * Path defaults to "/" and version to 0, the original Netscape cookie format in
     * java.net.HttpCookie.
     */
    fun createSSOCookie(
        name: String, value: String, domain: String, path: String = "/", version: Int = 0
    ): HttpCookie {
        val cookie = HttpCookie(name, value)
        cookie.domain = domain
        cookie.path = path
        cookie.version = version
        return cookie
    }

    /**
     * ?[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]
     */
    private fun findAppSSORedirection(body: String, clientCredential: BaseCredential): String? {
        // The redirect URL is inserted unquoted, so its regex metacharacters such as '.' match any
        // character, and the '?' after it makes its final character optional; the class then
        // greedily takes URL characters and the last class keeps trailing '.', ',', ';' or ':' out
        // of the match.
        var pattern: Pattern =
            Pattern.compile(clientCredential.redirectUrl + "?[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
        // should handle quite similar:
        // <redirectUrl>code=..
        // <redirectUrl>?code=..
        // <redirectUrl>
        var matcher: Matcher = pattern.matcher(body)
        // Only the first match is used, and group() returns it whole, redirect URL prefix
        // included, so it can be parsed as a URI with its query.
        if (matcher.find()) {
            var matchResult = matcher.toMatchResult()
            return matchResult.group()
        }
        return null
    }


    /**
     * Trades a bearer access token for an iPlanetDirectoryPro value by POSTing an empty body to
     * the authority's oauth2iplanet path and reading that JSON field.
     */
    private fun getIPlanetDirectoryPro(
        authorityUrl: String,
        token: String,
        callback: (Result<String>) -> Unit
    ) {
        // A zero-length body with no media type, matched by the explicit Content-Length 0 header
        // below.
        val body = byteArrayOf()
        val requestBody = body.toRequestBody(
            null, 0, 0
        )

        val headers = Headers.Builder().add("Content-Length", "0")
            .add("Authorization", "Bearer $token").build()

       OkHttpHelper.post(
                "$authorityUrl/services/apexrest/oauth2iplanet",
                headers = headers,
                body = requestBody
            ) { result ->
                result.onSuccess { response ->
                    try {
                        // A missing body becomes "", which JSONObject rejects; that exception,
                        // like a missing iPlanetDirectoryPro key from getString, is caught and
                        // returned as a failure.
                        val responseBody = response.body?.string() ?: ""
                        val jsonObject = JSONObject(responseBody)
                        val iPlanetDirectoryPro = jsonObject.getString("iPlanetDirectoryPro")
                        callback(Result.success(iPlanetDirectoryPro))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
                result.onFailure { exception ->
                    callback(Result.failure(exception))
                }
            }

    }


    /**
     * Parses the endpoint JSON and delegates to the overload; a parse error or any exception from
     * the delegate is wrapped as an SSOServiceException failure.
     */
    fun authStateToSSOAuthStateResult(
        context: Context,
        authState: AuthState,
        clientEndpointsJson: String
    ): Result<SSOAuthStateToken> {
        try {
            return authStateToSSOAuthStateResult(
                context,
                authState,
                ClientEndpointsConfiguration.fromJson(clientEndpointsJson)
            )
        } catch (e: Exception) {
            return Result.failure(SSOServiceException.fromThrowable(e))
        }

    }

    /**
     * Returns the argument of a scripted page redirect, or null for a null body, a body without
     * the marker, or no match.
     */
    fun findWebSSOLocationRedirection(body: String?): String? {
        if (body != null && body.contains(REDIRECT_ON_LOAD_JS_FUNCTION_NAME)) {
            var pattern: Pattern =
                Pattern.compile("window.location.replace\\('*(.*)'\\);")
            var matcher: Matcher = pattern.matcher(body)
            if (matcher.find()) {
                var matchResult = matcher.toMatchResult()
                return matchResult.group(1)
            }
        }
        return null
    }

    // Parsing the redirection in order to obtain authorizationCode
    // Also the response body could contain the scripts which call redirectOnLoad function and this location will be used
    fun followSSORedirections(
        context: Context,
        response: Response,
        authRequest: AuthorizationRequest,
        headers: Headers,
        clientCredential: BaseCredential,
        ssoPerformedCallback: (AuthState?) -> Unit
    ) {
        var redirectUrl = clientCredential.redirectUrl
        // The body can be read only once, so it is kept for both the app-redirect and script scans
        // below.
        val body = response.body?.string() ?: ""

        // Log the body for debugging purposes
        SEIDMSLog.debug("followSSORedirections body: $body")
        var redirectLocationUri : String? = null
        var redirectLocationWeb : String? = null
        // Only a 3xx redirect status makes the Location header count.
        if (response.isRedirect) {
            // A relative Location is resolved against the URL that answered it.
            redirectLocationWeb = response.header("location")?.let { response.request.url.resolve(it)?.toString() ?: it }
            // A location starting with the client redirect URL is the final hop carrying the code,
            // so it moves to redirectLocationUri and is not fetched as a web page.
            if (redirectLocationWeb?.startsWith(redirectUrl) == true) {
                // We have final redirect which contains authorization code
                redirectLocationUri = redirectLocationWeb
                redirectLocationWeb = null
            }
        }
        // Without a final Location, the body is searched for the client redirect URL, for pages
        // that embed it instead of redirecting.
        if (redirectLocationUri.isNullOrEmpty()) {
            redirectLocationUri = findAppSSORedirection(body, clientCredential)
        }
        // The scripted redirect is consulted last, only when neither a Location nor an app
        // redirect was found.
        if (redirectLocationUri.isNullOrEmpty() && redirectLocationWeb.isNullOrEmpty()) {
            redirectLocationWeb = findWebSSOLocationRedirection(body)
        }

        // An app redirect takes priority and ends the walk with the token exchange; a web location
        // starts another hop with the original headers, which callSSOWebPageRequest filters by
        // host again.
        if (redirectLocationUri.isNullOrEmpty().not()) {
            performSSOTokenExchange(
                context,
                redirectLocationUri!!,
                response,
                authRequest,
                clientCredential,
                ssoPerformedCallback
            )
        } else if (redirectLocationWeb.isNullOrEmpty().not()) {
            SSOHelper.callSSOWebPageRequest(
                context,
                authRequest,
                redirectLocationWeb!!,
                headers,
                clientCredential,
                ssoPerformedCallback
            )
        } else {
            // With no way forward, the error carries the HTTP status and the full body for
            // diagnosis.
            ssoPerformedCallback(
                createAuthStateWithError(
                    response.code,
                    SSO_FAILED_ERROR,
                    "No redirections and matches not found for redirectUri [${redirectUrl}] in body:\n${body}"
                )
            )
        }
    }

    fun performSSOTokenExchange(
        context: Context,
        redirectLocationUri: String,
        response: Response,
        authRequest: AuthorizationRequest,
        clientCredential: BaseCredential,
        ssoPerformedCallback: (AuthState?) -> Unit
    ) {
        // AppAuth reads the code, state and other parameters from the redirect URI's query against
        // the original request.
        val authResp: AuthorizationResponse =
            AuthorizationResponse.Builder(authRequest).fromUri(Uri.parse(redirectLocationUri)).build()

        // Without a code, the error text is the redirect's "error" parameter if present, else the
        // response's string form.
        if (authResp.authorizationCode == null) {
            val error = authResp.additionalParameters["error"] ?: response.toString()
            ssoPerformedCallback(
                createAuthStateWithError(
                    response.code, SSO_FAILED_ERROR, error
                )
            )
            return
        }
        val clientAuthentication = SSOClientAuthentication.getClientAuthentication(
            clientCredential.clientSecret,
            clientCredential.clientAuthenticationType
        )

        // The token request is built from the authorization response, then passed through
        // removeScope with the service configuration.
        var tokenRequest: TokenRequest =
            AuthenticatorHelper.removeScope(authResp.createTokenExchangeRequest(), authRequest.configuration)

        val authorizationService = AuthorizationService(context)
        authorizationService.performTokenRequest(
                tokenRequest, clientAuthentication
            ) { tokenResponse, ex ->
            if (tokenResponse != null) {
                SEIDMSLog.info("SSO exchange token success")
            } else if (ex != null) {
                SEIDMSLog.error("SSO exchange token failed: $ex")
            }

            // AuthState receives the authorization response plus whichever of token response or
            // exception AppAuth supplied.
            ssoPerformedCallback.invoke(
                AuthState(authResp, tokenResponse, ex)
            )
        }
        authorizationService.dispose()
    }

    /**
     * The cookie domain is the host of the authorization endpoint. When isChina is set, the value
     * is fetched from the oauth2iplanet endpoint under the name iPlanetDirectoryPro; otherwise the
     * access token itself becomes the "sid" cookie value.
     */
    fun prepareSSOCookie(
        accessToken: String,
        endpointsConfiguration: ClientEndpointsConfiguration,
        callback: (Result<HttpCookie>) -> Unit
    ) {
        val domain = UrlHostParser.extractHost(endpointsConfiguration.authorizationEndpoint)
        if (endpointsConfiguration.isChina) {
            getIPlanetDirectoryPro(endpointsConfiguration.authority, accessToken) { result ->
                result.onSuccess { iPlanetDirectoryPro ->
                    val cookie = createSSOCookie(
                            name = "iPlanetDirectoryPro",
                            value = iPlanetDirectoryPro,
                            domain = domain

                        )
                    callback(Result.success(cookie))
                }

                // Failures are wrapped as AuthorizationException with code 0, and the other branch
                // cannot fail, so runSSOAndSaveAccount can cast the failure it receives.
                result.onFailure { exception ->
                    callback(
                        Result.failure(
                            createAuthorizationError(
                                0,
                                "Failed to get iPlanetDirectoryPro from oauth2iplanet endpoint",
                                exception.message,
                                exception
                            )
                        )
                    )
                }
            }
        } else {
            val cookie = createSSOCookie(
                name = "sid",
                value = accessToken,
                domain = domain
            )
            callback(Result.success(cookie))
        }
    }

    fun runSSOAndSaveAccount(
        activity: Activity,
        accessToken: String,
        clientCredential: BaseCredential,
        endpointsConfiguration: ClientEndpointsConfiguration,
        callback: (AuthState?) -> Unit
    ) {
        Analytics.logEvent("seidms", "AUTH_SSO", Bundle(), AuthentModule.peekInstance())
        // AppAuth service configuration made from just the authorization and token endpoints.
        val serviceConfig = AuthorizationServiceConfiguration(
            Uri.parse(endpointsConfiguration.authorizationEndpoint), // authorization endpoint
            Uri.parse(endpointsConfiguration.tokenEndpoint) // token endpoint
        )
        val builder = AuthorizationRequest.Builder(
            serviceConfig,
            clientCredential.clientId,
            ResponseTypeValues.CODE,
            Uri.parse(clientCredential.redirectUrl)
        )
        // Only the isChina case sets a scope; otherwise the request is built without one.
        if (endpointsConfiguration.isChina) {
            builder.setScope("openid profile uid web")
        }
        val authRequest: AuthorizationRequest = builder.build()
        // Only name=value is sent in the Cookie header; the cookie's domain is used by
        // callSSOWebPageRequest to pick which hosts receive it.
        SSOHelper.prepareSSOCookie(accessToken, endpointsConfiguration) { result ->
                result.onSuccess { ssoCookie ->
                    var headers = Headers.Builder()
                        .add("Cookie", "${ssoCookie.name}=${ssoCookie.value}").build()
                    // The first hop is the full authorization request URI with all its query
                    // parameters.
                    var requestUrl = authRequest.toUri().toString()
                    SSOHelper.callSSOWebPageRequest(
                        activity,
                        authRequest,
                        requestUrl,
                        headers,
                        clientCredential,
                        { authResp ->
                            if (authResp == null || authResp.authorizationException != null) {
                                // Null or error states are forwarded unchanged and no account is
                                // created.
                                callback(authResp)
                            } else {
                                // TODO: Save the credential for failed SSO as well?
                                // Create an account with the authResp and clientCredential
                                AuthenticatorHelper.createNewAccount(
                                    authResp,
                                    endpointsConfiguration,
                                    clientCredential,
                                    activity
                                ) { result ->
                                    result.onSuccess {
                                        // On successful account creation the caller gets the same
                                        // AuthState that held the tokens.
                                        callback(authResp)
                                    }
                                    // If account creation fails, its error is reported as an
                                    // error state.
                                    result.exceptionOrNull()?.let { e ->
                                        callback(createAuthStateWithError(0, SSO_FAILED_ERROR, "[$TAG] account creation failed: $e", e))
                                    }
                                }
                            }
                        }
                    )
                }
                // The cast holds because prepareSSOCookie fails only with the
                // AuthorizationException it builds.
                result.onFailure { exception ->
                    callback(createAuthStateWithError(exception as AuthorizationException))


                }

            }
    }


    /**
     * Wraps an existing authorization exception in an AuthState with no authorization response.
     */
    internal fun createAuthStateWithError(authEx: AuthorizationException): AuthState {
        return AuthState(
            null,
            authEx
        )
    }

    /**
     * Converts an AuthState into a token result and stores it; every return path publishes the
     * state, with an empty bundle on the two failure paths.
     */
    fun authStateToSSOAuthStateResult(
        context: Context,
        authState: AuthState,
        clientEndpointsConfiguration: ClientEndpointsConfiguration
    ): Result<SSOAuthStateToken> {
        var authBundle: MutableMap<String, Any?> = mutableMapOf()
        // An authorization error is checked first, so a state with both an error and tokens counts
        // as failed.
        if (authState.authorizationException != null) {
            AuthStateBroadcaster.publishAuthState(authBundle, authState)
            return Result.failure(SSOServiceException.fromAuthorizationException(authState.authorizationException!!))
        }
        if (authState.accessToken.isNullOrEmpty()) {
            AuthStateBroadcaster.publishAuthState(authBundle, authState)
            return Result.failure(
                SSOServiceException.fromThrowable(
                    SEAuthentModuleException("accessToken is null")
                )
            )
        }

        val token = SSOAuthStateToken(
            authState.accessToken!!, authState.idToken, authState.refreshToken
        )
        // The old profile is cleared before the new cookie configuration and tokens are saved, so
        // nothing from a previous account remains.
        UserProfileStore.clearUserProfile(context)
        UserProfileStore.saveCookieConfig(
            context, clientEndpointsConfiguration, "/", 0, true
        )
        UserProfileStore.saveTokens(context, token)
        val idToken = token.idToken
        if (idToken != null) {
            // Claims parsed from the ID token become the published bundle; without an ID token the
            // bundle stays empty.
            authBundle = UserProfileStore.parseIdToken(idToken, context).toMutableMap()
        } else {
            SEIDMSLog.warning("no idToken found")
        }


        AuthStateBroadcaster.publishAuthState(authBundle, authState)

        return Result.success(token)
    }


}
