/*
 * Runs an account action for another app that reached the authenticator, once that app's
 * signatures match the cache or the user grants access in a dialog. validateAccountIntent packs
 * the action, the AccountAuthenticatorResponse, the account, the type, the token type and the
 * options into an Intent. onCreate unpacks them into mResponse and mOptions, then either acts at
 * once or waits for a button. performAction picks the perform method for the action, and each path
 * ends through sendSuccessAndFinish or sendErrorAndFinish, which answer mResponse and close the
 * activity. isDecisionMade is shared by the dialog handlers and onStop, which drops the cached
 * signatures when the activity stops with no decision.
 */
package com.se.module.seidms.accountmanager

import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import com.se.eeo.R
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.helpers.IdTokenHelper
import com.se.module.seidms.helpers.OkHttpHelper
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.helpers.SignatureHelper
import com.se.module.seidms.model.BaseCredential
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.TokenStorage
import net.openid.appauth.AuthState
import org.json.JSONException

/**
 * Asks the user to grant another application access to the account,
 * then performs the requested account action.
 */
internal class AccountAccessActivity : Activity() {

    /**
     * Set to true when the caller is let through by signature or when either dialog button is
     * pressed; onStop reads it to decide whether the caller's signatures stay in the cache.
     */
    private var isDecisionMade = false;

    /**
     * Caller options from the intent, replaced by an empty Bundle when absent, so later reads such
     * as getStringArrayList(KEY_SIGNATURES) have a bundle to read even if they return null.
     */
    internal lateinit var mOptions: Bundle

    /**
     * Callback to the AccountManager caller; the real outcome of every action is sent here, not
     * through setResult.
     */
    internal lateinit var mResponse: AccountAuthenticatorResponse

    companion object {
        private const val TAG = "AccountAccessActivity"

        const val EXTRA_CLIENT_APP_NAME = "EXTRA_CLIENT_APP_NAME"
        private const val EXTRA_ACCOUNT = "EXTRA_ACCOUNT"

        private const val EXTRA_ACCOUNT_AUTHENTICATOR_RESPONSE = "EXTRA_ACCOUNT_AUTHENTICATOR_RESPONSE"
        private const val EXTRA_AUTHENTICATION_OPTIONS = "EXTRA_AUTHENTICATION_OPTIONS"

        /**
         * Action values that performAction dispatches on; any other value, or none, only finishes
         * the activity.
         */
        const val EXTRA_ACTION_GET_TOKEN = "GET_TOKEN"
        const val EXTRA_ACTION_REFRESH_TOKEN = "REFRESH_TOKEN"
        const val EXTRA_ACTION_ADD_ACCOUNT = "ADD_ACCOUNT"
        const val EXTRA_ACTION_LOGOUT = "LOGOUT"
        const val EXTRA_ACTION_RUN_SSO = "SSO"

        private const val EXTRA_ACTION = "EXTRA_ACTION"
        private const val EXTRA_TOKEN_TYPE = "EXTRA_TOKEN_TYPE"

        const val KEY_SIGNATURES = "KEY_SIGNATURES"

        /**
         * Builds the explicit Intent for this activity; onCreate reads the extras back under the
         * same keys, so the response and token type put here are the ones it requires.
         * NO_ANIMATION pairs with overridePendingTransition(0, 0) in finishAuthentication so the
         * activity neither animates in nor out.
         */
        fun validateAccountIntent(
            context: Context?,
            clientAppName: String?,
            action: String,
            response: AccountAuthenticatorResponse,
            account: Account?,
            accountType: String,
            tokenType: String,
            options: Bundle?
        ): Intent {
            val intent = Intent(context, AccountAccessActivity::class.java)
            intent.putExtra(EXTRA_CLIENT_APP_NAME, clientAppName)
            intent.putExtra(EXTRA_ACTION, action)
            intent.putExtra(EXTRA_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            intent.putExtra(EXTRA_ACCOUNT, account)
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
            intent.putExtra(EXTRA_TOKEN_TYPE, tokenType)
            intent.putExtra(EXTRA_AUTHENTICATION_OPTIONS, options)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return intent
        }
    }

    /**
     * Shared exit for success, error and denial; the result code is always RESULT_OK because the
     * outcome travels through mResponse.
     */
    private fun finishAuthentication() {
        setResult(Activity.RESULT_OK, null)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Logs, then hands the code and message to mResponse.onError before closing.
     */
    private fun sendErrorAndFinish(code: Int, errorMessage: String?) {
        SEIDMSLog.error("[AccountAccessActivity] finishAuthentication error code=$code message=$errorMessage")
        mResponse.onError(code, errorMessage)

        finishAuthentication()
    }

    /**
     * Passes the bundle, which may be null as after logout, to mResponse.onResult before closing.
     */
    private fun sendSuccessAndFinish(resultBundle: Bundle?) {
        SEIDMSLog.info("[AccountAccessActivity] finishAuthentication success")
        mResponse.onResult(resultBundle)

        finishAuthentication()
    }

    /**
     * Chooses the action by its string, for example "LOGOUT" runs performLogoutAction(account) and
     * "ADD_ACCOUNT" runs performAddAccountAction with the account type. Any exception thrown while
     * the chosen method runs becomes error code 0 with the action and exception text; code inside
     * the refresh and SSO callbacks runs later, outside this try.
     */
    private fun performAction(action: String?, account: Account?, accountType: String?, tokenType: String, options: Bundle) {
        try {
            when (action) {
                EXTRA_ACTION_GET_TOKEN -> performGetTokenAction(account, tokenType)

                EXTRA_ACTION_LOGOUT -> performLogoutAction(account)

                EXTRA_ACTION_RUN_SSO -> performRunSSOAction(account, tokenType, options)

                EXTRA_ACTION_ADD_ACCOUNT -> performAddAccountAction(accountType, tokenType, options)

                EXTRA_ACTION_REFRESH_TOKEN -> performRefreshTokenAction(account, tokenType, options)

                else -> finishAuthentication()
            }
        } catch (e: Exception) {
            sendErrorAndFinish(0, "[AccountAccessActivity] action=$action => $e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.seidms_activity_get_account_validator)

        // The non-null assertion throws when the activity starts without extras, so it only works
        // from an intent built by validateAccountIntent.
        val extras = intent.extras!!

        val clientAppName: String = extras.getString(EXTRA_CLIENT_APP_NAME) ?: ""
        val action: String? = extras.getString(EXTRA_ACTION)
        // The response and the token type are required and the assertions throw when they are
        // missing; the options fall back to an empty Bundle.
        mResponse = extras.getParcelable<Parcelable>(EXTRA_ACCOUNT_AUTHENTICATOR_RESPONSE)!! as AccountAuthenticatorResponse
        mOptions = extras.getParcelable(EXTRA_AUTHENTICATION_OPTIONS) ?: Bundle()
        val tokenType: String = extras.getString(EXTRA_TOKEN_TYPE)!!

        // Account and account type are both optional here: ADD_ACCOUNT only uses the type, the
        // other actions only use the account.
        val account: Account? = extras.getParcelable<Parcelable>(EXTRA_ACCOUNT) as? Account
        val accountType: String? = extras.getString(AccountManager.KEY_ACCOUNT_TYPE)

        // When the signatures listed in the options already match the cache, no dialog is shown
        // and the action runs immediately.
        if (SignatureHelper.checkSignatures(this, mOptions)) {
            // Caller signatures already trusted, no need to ask the user
            isDecisionMade = true
            SEIDMSLog.info("[$TAG] Signature valid")
            performAction(action, account, accountType, tokenType, mOptions)
            return
        }

        // The grant text is a format string filled with the client app name, which is empty when
        // the extra is missing.
        val text = resources.getString(R.string.seidms_grant_text)
        val message = String.format(text, clientAppName)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.seidms_grant_title))
        builder.setMessage(message)
        // Not cancelable, so back or an outside tap cannot dismiss the dialog; only the two
        // buttons end it.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.seidms_grant_button_text) { dialog, which ->
            SEIDMSLog.info("[$TAG] Granted access")

            dialog.dismiss()
            // Marking the decision first keeps onStop from removing the signatures that the next
            // line adds.
            isDecisionMade = true
            // The caller's signatures are trusted only once the user grants access.
            SignatureHelper.addSignaturesToCache(this, mOptions.getStringArrayList(KEY_SIGNATURES))
            // With the signatures cached, a later request carrying the same list passes the check
            // in onCreate without a dialog.
            performAction(action, account, accountType, tokenType, mOptions)
        }
        builder.setNegativeButton(R.string.seidms_deny_button_text) { dialog, which ->
            SEIDMSLog.info("[$TAG] Denied access")

            dialog.dismiss()
            isDecisionMade = true
            // Dropping the signatures means the next request from this caller shows the dialog
            // again.
            SignatureHelper.removeSignaturesFromCache(this, mOptions.getStringArrayList(KEY_SIGNATURES))

            // Denial reaches the caller as ERROR_CODE_CANCELED and no action runs.
            mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "The user denied access to the account.")
            finishAuthentication()
        }

        val dialog = builder.show()
        // The buttons exist only after show(), so their colors are set after the dialog is
        // displayed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.seui_primary_active, theme))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.seui_primary_active, theme))
    }

    /**
     * If the activity stops before any button is pressed or any signature match, the caller's
     * signatures are removed, so an unanswered request leaves nothing in the cache.
     */
    override fun onStop() {
        super.onStop()

        if (!isDecisionMade) {
            SignatureHelper.removeSignaturesFromCache(this, mOptions.getStringArrayList(KEY_SIGNATURES))
        }
    }

    /**
     * Needs non-empty KEY_CLIENT_AUTH_STATE and KEY_CLIENT_ENDPOINTS in the options, otherwise it
     * throws and performAction reports error code 0. The account name is the display name from the
     * ID token, and the non-null assertion throws when the auth state holds no ID token.
     */
    @Throws(SEAuthentModuleException::class, JSONException::class)
    internal fun performAddAccountAction(accountType: String?, tokenType: String, options: Bundle) {
        val authStateJson = options.getString("KEY_CLIENT_AUTH_STATE")
        val clientEndpoints = options.getString("KEY_CLIENT_ENDPOINTS")

        if (authStateJson == null || authStateJson.isEmpty() || clientEndpoints == null || clientEndpoints.isEmpty()) {
            throw SEAuthentModuleException("Missing performAddAccountAction options information")
        }

        val authState = AuthState.jsonDeserialize(authStateJson)
        val accountName = IdTokenHelper.getDisplayName(authState.idToken!!)
        val am = AccountManager.get(this)

        // Try to get an existing account, so it could be updated (for example for new refresh token)
        var account: Account? = null
        // An account of the same type and name is reused; the first match in the list wins.
        val accountsByType = am.getAccountsByType(accountType)
        for (existingAccount in accountsByType) {
            if (existingAccount.name == accountName) {
                account = existingAccount
                break
            }
        }

        if (account == null) {
            // Account doesn't exist in the device

            account = Account(accountName, accountType)
            // For a new account, the token storage records the access token under the token type,
            // plus client credentials when the options carry them.
            val tokenStorage = TokenStorage()
            tokenStorage.addToken(tokenType, authState.accessToken!!)

            val clientCredentialsJsonString = options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")
            if (clientCredentialsJsonString != null && clientCredentialsJsonString.isNotEmpty()) {
                tokenStorage.addClientCredentialsJsonString(tokenType, clientCredentialsJsonString)
            }

            // User data for a new account: the serialized token storage, the auth state JSON keyed
            // by the token type, and the endpoints JSON that logout and SSO read later.
            val bundle = Bundle()
            bundle.putString("KEY_TOKEN_STORAGE", tokenStorage.jsonSerializeString())
            bundle.putString(tokenType, authStateJson)
            bundle.putString("KEY_CLIENT_ENDPOINTS", clientEndpoints)

            am.addAccountExplicitly(account, "dummy", bundle)

            // Make the account visible to other apps
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above, both legacy visibility keys are set to visible, so apps
                // that have no explicit per-package visibility entry can see the account.
                am.setAccountVisibility(account, AccountManager.PACKAGE_NAME_KEY_LEGACY_VISIBLE, AccountManager.VISIBILITY_VISIBLE)
                am.setAccountVisibility(account, AccountManager.PACKAGE_NAME_KEY_LEGACY_NOT_VISIBLE, AccountManager.VISIBILITY_VISIBLE)
            }

            // Caches the access token so that peekAuthToken in performGetTokenAction returns it
            // without a network call.
            am.setAuthToken(account, tokenType, authState.accessToken)

        } else {
            // Update the user data for this account
            Authenticator.updateUserData(this, account, tokenType, authState)
        }

        // Both branches report the same bundle built from the account name, the type and the
        // access token of the deserialized auth state.
        val result = AuthenticatorHelper.createAddAccountResultBundle(accountName, accountType, authState.accessToken)
        sendSuccessAndFinish(result)
    }

    /**
     * Answers from the values stored on the device without any network call. The user data read
     * under the token type is the auth state JSON written when the account is added; without it
     * the call throws "Application is not authorized".
     */
    @Throws(SEAuthentModuleException::class)
    internal fun performGetTokenAction(account: Account?, tokenType: String) {
        val am = AccountManager.get(this)

        val clientEndpoints = am.getUserData(account, "KEY_CLIENT_ENDPOINTS")
        // Returns the cached token set by setAuthToken, or null when none is cached.
        val currentAccessToken = am.peekAuthToken(account, tokenType)

        val tokenStorageJson = am.getUserData(account, tokenType)

        if (tokenStorageJson == null || tokenStorageJson.isEmpty()) {
            throw SEAuthentModuleException("Application is not authorized")
        }

        sendSuccessAndFinish(
            AuthenticatorHelper.createAuthTokenResultBundle(
                account?.name,
                account?.type,
                currentAccessToken,
                tokenStorageJson,
                clientEndpoints
            )
        )
    }

    internal fun performLogoutAction(account: Account?) {
        // Perform the logout in the Account Manager
        val am = AccountManager.get(this)
        // Both values are read before removeAccount, since an account's user data is removed
        // together with the account.
        val clientEndpoints = am.getUserData(account, "KEY_CLIENT_ENDPOINTS")
        val tokenStorageJson = am.getUserData(account, "KEY_TOKEN_STORAGE")

        // Read the stored tokens and the endpoints used to revoke them
        var tokenStorage: TokenStorage? = null
        var clientEndpointsConfiguration: ClientEndpointsConfiguration? = null
        try {
            // A JSONException here leaves one or both values null, which skips revocation but
            // still removes the account.
            tokenStorage = TokenStorage.fromJsonString(tokenStorageJson)
            clientEndpointsConfiguration = if (clientEndpoints != null) ClientEndpointsConfiguration.fromJson(clientEndpoints) else null

        } catch (ex: JSONException) {
            SEIDMSLog.warning("[AccountAccessActivity] No stored TokenStorage or ClientEndpointsConfiguration $ex")
        }

        // Removal is asynchronous and its callback only logs, so success is reported below without
        // waiting for it.
        am.removeAccount(account, null, { SEIDMSLog.info("[AccountAccessActivity] Account removed") }, null)

        // Call revocation endpoint
        if (tokenStorage != null && clientEndpointsConfiguration != null) {
            // One GET request is sent per stored token, to a revocation URL built from that
            // entry's value; each result is only logged and never reaches mResponse.
            for (entry in tokenStorage.getStoredTokensEntries()) {
                val revocationURL = clientEndpointsConfiguration.getRevokeTokenEndpoint(entry.value)
                OkHttpHelper.get(revocationURL) { result ->
                    if (result.isSuccess) {
                        SEIDMSLog.info("[AccountAccessActivity] revoke endpoint SUCCESS")
                    }

                    result.exceptionOrNull()?.let { ex ->

                        SEIDMSLog.error("[AccountAccessActivity] revoke endpoint FAILED $ex")
                    }
                }
            }
        }

        sendSuccessAndFinish(null)
    }

    /**
     * Hands the refresh to AuthenticatorHelper.refreshToken; the activity stays open until the
     * callback reports an error or a result bundle, and both paths finish it.
     */
    internal fun performRefreshTokenAction(account: Account?, tokenType: String, options: Bundle) {
        val am = AccountManager.get(this)

        val refreshAuthenticatorHelperCallback = object : AuthenticatorHelper.OnRefreshTokenReceivedCallback {
            override fun onErrorRefreshToken(errorCode: Int, errorMessage: String?) {
                sendErrorAndFinish(errorCode, errorMessage)
            }

            override fun onRefreshTokenReceived(resultBundle: Bundle?) {
                sendSuccessAndFinish(resultBundle)
            }
        }

        AuthenticatorHelper.refreshToken(this, am, account, tokenType, options, refreshAuthenticatorHelperCallback)
    }

    /**
     * When the account already holds an auth state under this token type, this is the same as a
     * refresh. Otherwise another client's stored token is refreshed and used to run SSO for the
     * calling app.
     */
    @Throws(SEAuthentModuleException::class, JSONException::class)
    internal fun performRunSSOAction(account: Account?, tokenType: String, options: Bundle) {
        val am = AccountManager.get(this)

        val userData = am.getUserData(account, tokenType)
        if (userData.isNullOrEmpty()) {
            // No auth state for this client in the account: refresh another client's token and run the SSO
            refreshOtherAppTokenAndRunSSO(am, account, options)

        } else {
            // Setup callback for onRefreshTokenReceived callback
            val refreshAuthenticatorHelperCallback = object : AuthenticatorHelper.OnRefreshTokenReceivedCallback {
                override fun onErrorRefreshToken(errorCode: Int, errorMessage: String?) {
                    sendErrorAndFinish(errorCode, errorMessage)
                }

                override fun onRefreshTokenReceived(resultBundle: Bundle?) {
                    sendSuccessAndFinish(resultBundle)
                }
            }
            AuthenticatorHelper.refreshToken(
                this, am, account, tokenType,
                options, refreshAuthenticatorHelperCallback
            )
        }
    }

    /**
     * Requires KEY_OPTIONS_CLIENT_CREDENTIALS in the options (the assertion throws otherwise) and
     * the endpoints JSON in the account. The refresh credential starts as the SDK credential for
     * the endpoints' environment and isChina flag. If the account holds an auth state under that
     * client ID, it is used with that credential. Otherwise the first client ID in the token
     * storage supplies both the auth state and the stored credentials. The refreshed access token
     * then runs SSO for the calling app's own credential.
     */
    @Throws(SEAuthentModuleException::class, JSONException::class)
    internal fun refreshOtherAppTokenAndRunSSO(am: AccountManager, account: Account?, options: Bundle) {
        // In order to refresh the token using the latest credentials of this app we need to get these information from the account (the fallback is 3rd-party account from the device)

        val clientEndpoints = am.getUserData(account, "KEY_CLIENT_ENDPOINTS")
        var currentCredentialInfo = options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")!!

        val currentAppCredential = ClientCredential.fromJson(currentCredentialInfo)
        val clientEndpointsReceived = ClientEndpointsConfiguration.fromJson(clientEndpoints)
        var fallbackClientCredential: BaseCredential = SdkCredentials.getClientCredentials(clientEndpointsReceived.environment, clientEndpointsReceived.isChina)
        var authState: AuthState

        // Look for this app's account user data
        val clientAuthState = am.getUserData(account, fallbackClientCredential.clientId)
        if (clientAuthState != null && !clientAuthState.isNullOrEmpty()) {
            // client_id of this app saved in the account
            authState = AuthState.jsonDeserialize(clientAuthState)

        } else {
            // no client_id of this app in this account. Look for info in the storage (as fallback, so we can get the credentials and authState)
            val tokenStorageJson = am.getUserData(account, "KEY_TOKEN_STORAGE")

            // Without an auth state for the SDK client and without a token storage, there is no
            // client left to refresh from.
            if (tokenStorageJson.isNullOrEmpty()) {
                throw SEAuthentModuleException("No data in the Token Storage")
            }

            val tokenStorage = TokenStorage.fromJsonString(tokenStorageJson)
            val firstClientIdSaved = tokenStorage.getFirstStoredClientId()

            // Uses the auth state stored under the first saved client ID, the same key layout
            // performAddAccountAction writes under the token type.
            authState = AuthState.jsonDeserialize(am.getUserData(account, firstClientIdSaved))

            // Credentials stored for that client
            val storedCredentials = tokenStorage.getClientCredentialsJsonString(firstClientIdSaved)
            // The stored credentials replace the SDK credential, so the refresh uses the client
            // that owns the auth state read above.
            fallbackClientCredential = ClientCredential.fromJson(storedCredentials ?: "")
        }

        SEIDMSLog.info("[AccountAccessActivity] fallbackClientCredential=$fallbackClientCredential")

        // An authorization exception on the refreshed state ends the request with
        // ERROR_CODE_REMOTE_EXCEPTION and the exception JSON; otherwise its access token feeds the
        // SSO call.
        AuthenticatorHelper.refreshTokenAndUpdateStorage(this@AccountAccessActivity, account, fallbackClientCredential.clientId, authState, fallbackClientCredential) { newAuthState ->
            if (newAuthState.authorizationException != null) {
                val errorMessage = newAuthState.authorizationException!!.toJsonString()
                sendErrorAndFinish(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, errorMessage)
                return@refreshTokenAndUpdateStorage

            } else {
                val accessToken = newAuthState.accessToken!!

                // SSO runs with the calling app's own credential and the endpoints read from the
                // account, and its auth exception is reported the same way as the refresh one.
                SSOHelper.runSSOAndSaveAccount(this, accessToken, currentAppCredential, clientEndpointsReceived) { result ->
                    if (result?.authorizationException != null) {
                        val errorMessage = result.authorizationException!!.toJsonString()
                        sendErrorAndFinish(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, errorMessage)
                        return@runSSOAndSaveAccount

                    } else {
                        // The bundle keeps the original account name and type and the stored
                        // endpoints, and carries the new access token and serialized auth state
                        // from the SSO result.
                        val authTokenResultBundle = AuthenticatorHelper.createAuthTokenResultBundle(account?.name, account?.type, result?.accessToken, result?.jsonSerializeString(), clientEndpoints)
                        sendSuccessAndFinish(authTokenResultBundle)
                    }
                }
            }
        }
    }
}
