package com.se.module.seidms.accountmanager

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.se.module.seidms.helpers.SignatureHelper
import com.se.module.seidms.model.BaseCredential
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import documents.AppLabelResolver
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import org.json.JSONException

object AuthenticatorHelper {
    private const val TAG = "AuthenticatorHelper"

    /**
     * Gets authState from AccountManager.
     *
     * @param am    AccountManager.
     * @param account Account.
     * @param authTokenType Auth token type, used as the user data key.
     * @param isSignatureValid Value indicating if client signature is valid or not.
     *
     * @return AccountManagerData or NULL if the AuthState is empty.
     */
    private fun getAuthState(
        am: AccountManager,
        account: Account?,
        authTokenType: String?,
        isSignatureValid: Boolean,
    ): AccountManagerData? {
        val authState = am.getUserData(account, authTokenType)

        // The signature check is applied here, so an unverified caller gets null just as if
        // nothing were stored. An empty stored string also counts as absent.
        return if (isSignatureValid && authState != null && authState.isNotEmpty()) {
            AccountManagerData(authState, null, authTokenType, null)
        } else {
            null
        }
    }

    /**
     * Adds required options.
     *
     * @param context Context.
     *
     * @return Bundle with required options.
     */
    private fun getCommonBundle(context: Context): Bundle {
        val options = Bundle()

        // Every action bundle starts from this one, so the caller's package signatures and app
        // label always go with the request.
        options.putString("KEY_OPTION_SECURITY", "safe")

        val signatures = SignatureHelper.getApplicationSignature(context.packageName, context)

        // The copy into an ArrayList is needed because putStringArrayList accepts only ArrayList.
        options.putStringArrayList("KEY_SIGNATURES", ArrayList(signatures))
        options.putString(
            "EXTRA_CLIENT_APP_NAME",
            AppLabelResolver.getOwnAppLabel(context)
        )

        return options
    }

    /**
     * Create AddAccount result bundle.
     *
     * @return Bundle
     */
    internal fun createAddAccountResultBundle(accountName: String?, accountType: String?, clientAuthToken: String?): Bundle {
        val result = Bundle()
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName)
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType)
        result.putString(AccountManager.KEY_AUTHTOKEN, clientAuthToken)
        return result
    }

    /**
     * Create AuthToken result bundle.
     *
     * @return Bundle
     */
    internal fun createAuthTokenResultBundle(
        accountName: String?,
        accountType: String?,
        accessToken: String?,
        authStateJson: String?,
        clientEndPoints: String?,
    ): Bundle {
        val result = Bundle()
        // Null values are skipped rather than stored, so containsKey on the result shows whether a
        // value was present. This differs from createAddAccountResultBundle, which stores nulls as
        // they are.
        accountName?.let { result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName) }
        accountType?.let { result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType) }
        accessToken?.let { result.putString(AccountManager.KEY_AUTHTOKEN, accessToken) }
        // The serialized auth state goes under the same key that getAddAccountBundle uses for it.
        authStateJson?.let { result.putString("KEY_CLIENT_AUTH_STATE", authStateJson) }
        clientEndPoints?.let { result.putString("KEY_CLIENT_ENDPOINTS", clientEndPoints) }
        return result
    }

    /**
     * Creates new Account.
     *
     * @param authState        AuthState.
     * @param endpointsConfiguration   ClientEndpointsConfiguration.
     * @param cred   BaseCredential.
     * @param activity Activity that uses this method.
     * @param callback         Callback after adding account. Invoked on the main looper.
     */
    fun createNewAccount(
        authState: AuthState,
        endpointsConfiguration: ClientEndpointsConfiguration,
        cred: BaseCredential,
        activity: Activity,
        callback: (Result<Unit>) -> Unit,
    ) {
        val am = AccountManager.get(activity)
        // The !! throws if the AuthState holds no authorization response. Its client ID is passed
        // as the authTokenType of addAccount.
        val clientId = authState.getLastAuthorizationResponse()!!.request.clientId
        val accountType = AccountTypes.getAccountType(endpointsConfiguration.environment, activity.resources)

        am.addAccount(
            accountType,
            clientId,
            null,
            getAddAccountBundle(endpointsConfiguration, authState, cred, activity),
            activity,
            {
                try {
                    // Reading result rethrows any OperationCanceledException,
                    // AuthenticatorException or IOException from the future, so each of them
                    // reaches the callback as a failure.
                    it.result // Call result to get any caught exceptions

                    callback(Result.success(Unit))
                } catch (ex: Exception) {
                    callback(Result.failure(ex))
                }
            },
            Handler(activity.mainLooper)
        )
    }

    /**
     * Gets the current account if exists.
     *
     * @param context Context.
     *
     * @return The current account or null if it doesn't exists.
     */
    fun getAccount(context: Context): Account? {
        val am = AccountManager.get(context)
        val accountType = AccountTypes.getAccountType(context.resources)
        val accounts = am.getAccountsByType(accountType)

        if (accounts.isEmpty()) {
            return null
        }

        // With several accounts of this type, the first one AccountManager returns is used.
        return accounts[0]
    }

    /**
     * Adds required options for Add new Account action.
     *
     * @param cec     ClientEndpointsConfiguration.
     * @param authState     Auth state.
     * @param cred     BaseCredential.
     * @param context Context.
     *
     * @return Bundle with options for calling AccountManager.addAccount.
     */
    internal fun getAddAccountBundle(
        cec: ClientEndpointsConfiguration,
        authState: AuthState,
        cred: BaseCredential,
        context: Context,
    ): Bundle {
        val options = getCommonBundle(context)
        options.putString("KEY_CLIENT_ENDPOINTS", cec.jsonSerialize().toString())
        options.putString("KEY_CLIENT_AUTH_STATE", authState.jsonSerializeString())
        options.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", cred.jsonSerialize().toString())

        return options
    }

    /**
     * Adds required options for Log out action.
     *
     * @param context Context.
     *
     * @return Bundle with options for calling AccountManager.getAuthToken.
     */
    fun getLogoutBundle(context: Context): Bundle {
        val options = getCommonBundle(context)
        options.putInt(Authenticator.KEY_OPTION_ACTION, Authenticator.ACTION_LOGOUT)

        return options
    }

    /**
     * Adds necessary options for getting refresh token.
     *
     * @param cred ClientCredential.
     * @param context Context.
     *
     * @return Bundle to be passed as parameter.
     */
    fun getRefreshTokenBundle(cred: ClientCredential, context: Context): Bundle {
        val options = getCommonBundle(context)
        options.putInt(Authenticator.KEY_OPTION_ACTION, Authenticator.ACTION_REFRESH_TOKEN)
        options.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", cred.jsonSerialize().toString())

        return options
    }

    /**
     * Adds required options for Run SSO action.
     *
     * @param cred ClientCredential.
     * @param context Context.
     *
     * @return Bundle to be passed as parameter.
     */
    fun getRunSSOBundle(cred: ClientCredential, context: Context): Bundle {
        val options = getCommonBundle(context)
        options.putInt(Authenticator.KEY_OPTION_ACTION, Authenticator.ACTION_RUN_SSO)
        options.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", cred.jsonSerialize().toString())

        return options
    }

    /**
     * Adds necessary options for getting auth token.
     *
     * @param context Context.
     *
     * @return Bundle to be passed as parameter.
     */
    fun getTokenBundle(context: Context): Bundle {
        val options = getCommonBundle(context)
        options.putInt(Authenticator.KEY_OPTION_ACTION, Authenticator.ACTION_GET_TOKEN)

        return options
    }

    /**
     * Gets Auth token from AccountManager, no network.
     *
     * @param accountManager       AccountManager.
     * @param account               Account.
     * @param authTokenType        Auth token type.
     * @param isSignatureValid   Value indicating if client signature is valid or not.
     *
     * @return Parsed Bundle with AUTHTOKEN. If no cached authToken is present,
     * null is returned.
     */
    fun getTokenFromAccountManager(
        accountManager: AccountManager,
        account: Account,
        authTokenType: String,
        isSignatureValid: Boolean,
    ): Bundle? {
        val authState = getAuthState(accountManager, account, authTokenType, isSignatureValid)
        var authStateJson = authState?.authState

        // A bundle is built only from a non-empty stored state. peekAuthToken may still return
        // null, and then KEY_AUTHTOKEN is left out.
        if (!authStateJson.isNullOrEmpty()) {
            val authToken = accountManager.peekAuthToken(account, authTokenType)
            val clientEndpoints = accountManager.getUserData(account, "KEY_CLIENT_ENDPOINTS")

            return createAuthTokenResultBundle(account.name, account.type, authToken, authStateJson, clientEndpoints)
        }

        return null
    }

    /**
     * Refreshes the authToken via SSO process.
     *
     * @param context Context.
     * @param am AccountManager.
     * @param account Account.
     * @param authTokenType AuthTokenType.
     * @param options Options Bundle.
     * @param callback Callback to invoke.
     */
    internal fun refreshToken(
        context: Context,
        am: AccountManager,
        account: Account?,
        authTokenType: String,
        options: Bundle,
        callback: OnRefreshTokenReceivedCallback,
    ) {
        val isSignatureValid = SignatureHelper.checkSignatures(context, options)
        val authState = getAuthState(am, account, authTokenType, isSignatureValid)
        val clientEndpoints = am.getUserData(account, "KEY_CLIENT_ENDPOINTS")
        val authStateJson = authState?.authState

        // An unverified signature and missing stored state are reported the same way, with error
        // code 0.
        if (authState == null || authStateJson.isNullOrEmpty()) {
            callback.onErrorRefreshToken(
                0,
                "[AuthenticatorHelper] refreshToken: Application is not authorized"
            )

            return
        }

        // Try to get ClientCredential by 1) AccountManager 2) Options
        val cred: ClientCredential
        val authStateObj: AuthState
        try {
            val baseCredentialsJson = authState.baseCredentialsJson

            // Credentials stored with the account take precedence over the options. If neither
            // exists, the !! throws NullPointerException, which the JSONException catch does not
            // handle, so it leaves this method instead of reaching the callback.
            cred = if (!baseCredentialsJson.isNullOrEmpty()) {
                ClientCredential.fromJson(baseCredentialsJson)
            } else {
                ClientCredential.fromJson(options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")!!)
            }

            authStateObj = AuthState.jsonDeserialize(authStateJson)
        } catch (ex: JSONException) {
            callback.onErrorRefreshToken(0, ex.message)
            return
        }

        refreshTokenAndUpdateStorage(
            context,
            account,
            authState.clientID,
            authStateObj,
            cred
        ) {
            // Errors come back inside the updated AuthState rather than as a separate argument.
            val exception = it.getAuthorizationException()

            if (exception != null) {
                callback.onErrorRefreshToken(0, exception.toJsonString())

                return@refreshTokenAndUpdateStorage
            }

            // On success, the refreshed state's serialized form fills the auth-state slot. The
            // endpoints read before the request are reused unchanged.
            val result = createAuthTokenResultBundle(
                account?.name,
                account?.type,
                it.getAccessToken(),
                it.jsonSerializeString(),
                clientEndpoints
            )

            callback.onRefreshTokenReceived(result)
        }
    }

    /**
     * Callback thats invoked for the events when AuthToken is refreshed.
     */
    interface OnRefreshTokenReceivedCallback {
        /**
         * Raised when the AuthToken is received.
         *
         * @param result Bundle containing the auth token.
         */
        fun onRefreshTokenReceived(result: Bundle?)

        /**
         * Raised when an exception occurs while refreshing AuthToken.
         *
         * @param errorCode Error code.
         * @param errorDescription Error description.
         */
        fun onErrorRefreshToken(errorCode: Int, errorDescription: String?)
    }

    /**
     * Refresh the Access Token and updates AccountManager.
     *
     * @param context Context.
     * @param account Account.
     * @param authTokenType Auth token type.
     * @param authState AuthState.
     * @param credential BaseCredential.
     * @param callback Callback.
     */
    internal fun refreshTokenAndUpdateStorage(
        context: Context,
        account: Account?,
        authTokenType: String?,
        authState: AuthState,
        credential: BaseCredential,
        callback: (AuthState) -> Unit,
    ) {
        // Forces the state to count as needing refresh, whatever the access token's expiry says.
        authState.setNeedsTokenRefresh(true)

        val request = authState.createTokenRefreshRequest()
        // The refresh request is rebuilt through removeScope before it is sent.
        val tokenRefreshRequest = removeScope(request, authState.getAuthorizationServiceConfiguration())
        val authentication = SSOClientAuthentication.getClientAuthentication(credential.clientSecret, credential.clientAuthenticationType)
        val authService = AuthorizationService(context)

        // Storage is updated only when the request succeeded. The callback runs in both cases with
        // the updated state, which carries any error.
        authService.performTokenRequest(tokenRefreshRequest, authentication) { response, ex ->
            authState.update(response, ex)

            if (ex == null) {
                Authenticator.updateUserData(context, account, authTokenType, authState)
            }

            callback(authState)
        }

        // Make sure to close any open connections and remove bound service
        authService.dispose()
    }

    /**
     * Remove scope (set scope to null) but keep everything else the same.
     */
    internal fun removeScope(
        tokenRequest: TokenRequest,
        authorizationServiceConfiguration: AuthorizationServiceConfiguration?,
    ): TokenRequest {
        val clientId = tokenRequest.clientId

        // The !! throws if the auth state has no service configuration.
        return TokenRequest.Builder(authorizationServiceConfiguration!!, clientId)
            .setGrantType(tokenRequest.grantType)
            .setRedirectUri(tokenRequest.redirectUri)
            .setClientId(tokenRequest.clientId)
            .setAuthorizationCode(tokenRequest.authorizationCode)
            .setRefreshToken(tokenRequest.refreshToken)
            .setCodeVerifier(tokenRequest.codeVerifier)
            .setNonce(tokenRequest.nonce)
            .setAdditionalParameters(tokenRequest.additionalParameters)
            .setScope(null)
            .build()
    }
}
