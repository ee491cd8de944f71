/*
 * Connects the app to the device account's authenticator, the login and logout contracts, the
 * profile screen and the API gateway. getToken, refreshToken and runSSO differ only in the option
 * bundle given to requestAuthToken, which delivers every outcome on the main thread. Gateway calls
 * fetch a gateway token in a coroutine, then POST JSON with both tokens; setUserData refreshes the
 * user token first, while sessionTransfer uses the one it is given.
 */
package com.se.module.seidms.services

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import app.auth.apigee.ApigeeTokenClient
import app.auth.apigee.model.ApigeeCredentials
import com.google.gson.reflect.TypeToken
import com.se.module.seidms.ManageIdentityType
import com.se.module.seidms.accountmanager.AccountTypes
import com.se.module.seidms.accountmanager.Authenticator
import com.se.module.seidms.accountmanager.AuthenticatorHelper
import com.se.module.seidms.accountmanager.SSOHelper
import com.se.module.seidms.activities.ProfileActivity
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.exception.SELogoutRequiredException
import com.se.module.seidms.exception.SSOServiceException
import com.se.module.seidms.helpers.OkHttpHelper
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.SSOAuthStateToken
import com.se.module.seidms.profile.ProfileAction
import com.se.module.seidms.storage.CredentialStorage
import input.LoginInput
import input.LogoutInput
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import net.openid.appauth.AuthState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import options.LoginOptions
import options.LogoutOptions

/**
 * The sign-in service of one client. Tokens come from the account authenticator through Android's
 * AccountManager (the account is shared with the sibling apps); login and logout run in
 * ResultManagerActivity through their contracts; the profile pages open in ProfileActivity; user
 * data and session transfer go through the API gateway.
 */
class NativeSSO @JvmOverloads constructor(
    context: Context,
    private val clientCredential: ClientCredential,
    private val apigeeCredentials: ApigeeCredentials? = null
) {
    /**
     * Only the application context is stored; activities passed to methods are used only for the
     * call at hand.
     */
    private val context: Context = context.applicationContext

    init {
        CredentialStorage.clientCredential = clientCredential
    }

    companion object {
        /**
         * True when the device offers the account authenticator of the current environment.
         */
        fun isAvailable(context: Context): Boolean {
            val accountType = AccountTypes.getAccountType(context.resources)
            // Only the type is compared, so any installed authenticator of that type counts, even
            // with no account yet.
            return AccountManager.get(context).authenticatorTypes.any { it.type == accountType }
        }
    }

    /**
     * The stored tokens of this client, without network; null when no account is on the device.
     */
    fun getToken(activity: Activity?, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        // With no account the callback runs at once on the caller's thread, not on the main
        // looper, and succeeds with null.
        val account = AuthenticatorHelper.getAccount(context) ?: return callback(Result.success(null))
        requestAuthToken(account, AuthenticatorHelper.getTokenBundle(context), activity, callback)
    }

    /**
     * New tokens from the identity provider, through the refresh token stored in the account.
     */
    fun refreshToken(activity: Activity?, callback: (Result<SSOAuthStateToken>) -> Unit) {
        // Unlike getToken, a missing account is a failure here, as there is no stored refresh
        // token to use.
        val account = AuthenticatorHelper.getAccount(context)
            ?: return callback(Result.failure(SSOServiceException.UnauthorizedHolder.notAuthorizedException))
        requestAuthToken(account, AuthenticatorHelper.getRefreshTokenBundle(clientCredential, context), activity, callback)
    }

    /**
     * Signs this client in from the session of the account on the device, without the browser.
     */
    fun runSSO(activity: Activity, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        val account = AuthenticatorHelper.getAccount(context)
            ?: return callback(Result.failure(SSOServiceException.UnauthorizedHolder.notAuthorizedException))
        // activity is not nullable here, so AccountManager can start any screen the authenticator
        // asks for instead of returning its intent.
        requestAuthToken(account, AuthenticatorHelper.getRunSSOBundle(clientCredential, context), activity, callback)
    }

    /**
     * The launcher must be registered with a contract taking LoginInput; generics are erased, so
     * this cast never fails and a mismatch surfaces only when the contract reads the input.
     */
    @Suppress("UNCHECKED_CAST")
    fun login(resultLauncher: ActivityResultLauncher<*>, options: LoginOptions?) {
        (resultLauncher as ActivityResultLauncher<LoginInput?>)
            .launch(LoginInput(options?.customTabColor, options?.additionalParameters))
    }

    @Suppress("UNCHECKED_CAST")
    fun logout(resultLauncher: ActivityResultLauncher<*>, options: LogoutOptions?) {
        (resultLauncher as ActivityResultLauncher<LogoutInput?>).launch(LogoutInput(options?.customTabColor))
    }

    @Throws(SSOServiceException::class)
    fun showUserProfile(activity: Activity, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        showProfile(activity, ProfileAction.UserProfileAction(clientCredential.applicationName), callback)
    }

    @Throws(SSOServiceException::class)
    fun showManageIdentity(
        activity: Activity,
        identityType: ManageIdentityType,
        verifyOnly: Boolean?,
        cancelLink: Boolean?,
        callback: (Result<SSOAuthStateToken?>) -> Unit
    ) {
        val action = ProfileAction.ManageIdentityAction(clientCredential.applicationName, identityType, verifyOnly, cancelLink)
        showProfile(activity, action, callback)
    }

    @Throws(SSOServiceException::class)
    fun showUserProfileCompletion(activity: Activity, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        showProfile(activity, ProfileAction.UserProfileCompletionAction(clientCredential.applicationName), callback)
    }

    /**
     * Sends the user data through the gateway; the callback gets the gateway's answer.
     */
    fun setUserData(userData: Map<String, Any?>, callback: (Result<Map<String, Any?>>) -> Unit) {
        // A fresh token is requested on every call; with a null activity, an authenticator that
        // needs the user returns no auth state, so the result is a failure.
        refreshToken(null) { token ->
            token.onFailure { callback(Result.failure(it)) }
            // Runs on the main thread, where requestAuthToken posts; the refreshed access token
            // becomes the user token of the gateway call.
            token.onSuccess { callGateway("setUserData", userData, it.accessToken, callback) }
        }
    }

    /**
     * Asks the gateway for a link that opens the session in the target app (or its website); the
     * callback gets the link, which is also opened when openWebsite is true.
     */
    fun sessionTransfer(
        activity: Activity,
        targetAppName: String,
        targetLinkUri: String?,
        accessToken: String,
        openWebsite: Boolean,
        callback: (Result<String>) -> Unit
    ) {
        // targetLinkUri may be null; the gateway Gson serialises nulls, so the key is sent as null
        // rather than dropped.
        val request = mapOf("targetAppName" to targetAppName, "targetLinkUri" to targetLinkUri)
        callGateway("sessionTransfer", request, accessToken) { result ->
            callback(result.mapCatching { answer ->
                val link = answer["url"] as? String ?: throw SEAuthentModuleException("sessionTransfer answered no url")
                if (openWebsite) {
                    // The callback runs on OkHttp's thread, so the view intent is posted to the UI
                    // thread and the link returns without waiting.
                    activity.runOnUiThread { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                }
                link
            })
        }
    }

    private fun requestAuthToken(
        account: Account,
        options: Bundle,
        activity: Activity?,
        callback: (Result<SSOAuthStateToken>) -> Unit
    ) {
        // clientId is the auth token type, so each client gets its own token from the shared
        // account; the main-looper Handler makes every callback run on the main thread.
        AccountManager.get(context).getAuthToken(account, clientCredential.clientId, options, activity, { future ->
            val result = try {
                val bundle = future.result
                val authState = bundle.getString(Authenticator.KEY_CLIENT_AUTH_STATE)
                    ?: throw SEAuthentModuleException("The authenticator answered no auth state")
                SSOHelper.authStateToSSOAuthStateResult(
                    context,
                    AuthState.jsonDeserialize(authState),
                    bundle.getString(Authenticator.KEY_CLIENT_ENDPOINTS) ?: ""
                )
            } catch (e: AuthenticatorException) {
                // A refresh token the identity provider no longer accepts: only a new login helps.
                Result.failure(
                    if (e.message?.contains("invalid_grant") == true) SELogoutRequiredException(e.message!!, e)
                    else SSOServiceException.fromThrowable(e)
                )
            } catch (e: Exception) {
                // Catches the rest: the missing auth state above, OperationCanceledException and
                // IOException from the future, and JSONException from jsonDeserialize. The
                // AuthenticatorException clause must stay first, or invalid_grant would no longer
                // mean logout.
                Result.failure(SSOServiceException.fromThrowable(e))
            }
            // Called outside the try, so an exception thrown by callback itself is not turned into
            // a failure result.
            callback(result)
        }, Handler(Looper.getMainLooper()))
    }

    private fun showProfile(activity: Activity, action: ProfileAction, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        // Both lookups throw before anything starts; a signed-in account with no stored endpoints
        // also counts as not authorized.
        val account = AuthenticatorHelper.getAccount(context)
            ?: throw SSOServiceException.UnauthorizedHolder.notAuthorizedException
        val endpoints = AccountManager.get(context).getUserData(account, Authenticator.KEY_CLIENT_ENDPOINTS)
            ?: throw SSOServiceException.UnauthorizedHolder.notAuthorizedException
        activity.startActivity(
            ProfileActivity.createUserProfileIntent(
                activity,
                action,
                clientCredential,
                ClientEndpointsConfiguration.fromJson(endpoints),
                callback
            )
        )
    }

    /**
     * POSTs the body as JSON to <baseApiUrl>/<path> with a gateway token and the user's access
     * token; the callback gets the JSON object answered.
     */
    private fun callGateway(
        path: String,
        body: Map<String, Any?>,
        accessToken: String,
        callback: (Result<Map<String, Any?>>) -> Unit
    ) {
        // Without gateway credentials the callback fails at once, on the caller's thread, and no
        // request is sent.
        val credentials = apigeeCredentials
            ?: return callback(Result.failure(SEAuthentModuleException("No apigeeConfig was given to initializeWithCredentials")))
        val gson = OkHttpHelper.createGsonWithNulls()
        // A gateway token is fetched on every call. EmptyCoroutineContext has no dispatcher, so
        // the request starts on the calling thread and its completion runs on whichever thread
        // resumes it.
        suspend { ApigeeTokenClient.requestAccessToken(credentials) }.startCoroutine(Continuation(EmptyCoroutineContext) { token ->
            token.onFailure { callback(Result.failure(it)) }
            // buildAuthHeaders is given the gateway token first and the user's access token
            // second. A slash is always inserted, so baseUrl must not end with one.
            token.onSuccess { gatewayToken ->
                OkHttpHelper.post(
                    "${credentials.baseUrl}/$path",
                    headers = ApigeeTokenClient.buildAuthHeaders(gatewayToken.accessToken!!, accessToken),
                    body = gson.toJson(body).toRequestBody("application/json".toMediaType())
                ) { result ->
                    callback(result.mapCatching { response ->
                        val text = response.body?.string() ?: ""
                        // Any status outside 200..299 fails, including the redirects OkHttpHelper
                        // leaves unfollowed, with the code and body text in the message.
                        if (!response.isSuccessful) {
                            throw SEAuthentModuleException("$path failed: ${response.code} $text")
                        }
                        // The answer must be a JSON object; an array or malformed text makes Gson
                        // throw, which mapCatching turns into a failure. Numbers come back as
                        // Double, e.g. 3 as 3.0.
                        gson.fromJson<Map<String, Any?>>(text, object : TypeToken<Map<String, Any?>>() {}.type)
                    })
                }
            }
        })
    }
}
