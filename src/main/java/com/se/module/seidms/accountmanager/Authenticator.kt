/*
 * Implements the Android account authenticator that the system AccountManager calls for this
 * module's account type. Both addAccount and getAuthToken first classify the caller from its
 * options bundle with computeCallerState and refuse legacy callers through the response.
 * Otherwise, getAuthToken answers refresh and get-token requests directly when activity launch is
 * not allowed. Every other case returns an intent for AccountAccessActivity. The companion object
 * holds the option keys and action codes callers put in the bundle, plus helpers that write an
 * AuthState onto an account and open the module's preferences file. The remaining overrides return
 * null or a fixed label.
 */
package com.se.module.seidms.accountmanager

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.helpers.SignatureHelper
import com.se.module.seidms.model.TokenStorage
import documents.AppLabelResolver
import net.openid.appauth.AuthState
import org.json.JSONException

/**
 * The context is used for signature checks, AccountManager lookups and building
 * AccountAccessActivity intents.
 */
class Authenticator(private val mContext: Context) : AbstractAccountAuthenticator(mContext) {
    /**
     * The values which can be used for [KEY_OPTION_ACTION] in a getAuthToken request.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Action

    /**
     * LEGACY means the security option is missing or not "safe". SAFE means the signature check
     * also passed. Only LEGACY changes control flow in this class; SAFE and NEED_VALIDATION
     * proceed alike apart from logging.
     */
    enum class CallerState { SAFE, NEED_VALIDATION, LEGACY }

    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle? {
        return null
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String>?,
        options: Bundle
    ): Bundle? {
        // Computed before anything else so a legacy caller is refused before any intent is built.
        val callerState = computeCallerState(options)
        SEIDMSLog.debug("[" + TAG + "] addAccount callerState=" + callerState)

        // Fail if a caller application is declared to be legacy:
        if (callerState == CallerState.LEGACY) {
            response.onError(
                AccountManager.ERROR_CODE_CANCELED,
                "The caller application has an incompatible version of cIAM module"
            )
            // The error has already been delivered through response, so null tells AccountManager
            // there is no immediate result.
            return null
        }

        val appLabel =
            AppLabelResolver.getAppLabelFromOptions(mContext, options)
        // An add-account flow has no existing account yet, hence the null account argument and the
        // "ADD_ACCOUNT" action string.
        val intent = AccountAccessActivity.validateAccountIntent(
            mContext,
            appLabel,
            "ADD_ACCOUNT",
            response,
            null,
            accountType,
            authTokenType,
            options
        )
        // Returning a bundle with KEY_INTENT makes AccountManager start the activity instead of
        // treating the call as finished.
        val b = Bundle()
        b.putParcelable(AccountManager.KEY_INTENT, intent)
        return b
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account, authTokenType: String,
        options: Bundle
    ): Bundle? {
        // getInt yields 0 when the key is absent, and 0 matches no ACTION_ constant, so such a
        // request falls to the else branch and runs as "SSO".
        @Action val action = options.getInt(KEY_OPTION_ACTION)
        val callerState = computeCallerState(options)
        SEIDMSLog
            .debug("[SsoAuthenticator] getAuthToken actionType=$action, callerState=$callerState")

        // Fail if a caller application is declared to be legacy:
        if (callerState == CallerState.LEGACY) {
            response.onError(
                AccountManager.ERROR_CODE_CANCELED,
                "The caller application has an incompatible version of cIAM module"
            )
            return null
        }
        // A missing key reads as false, so refresh and get-token requests are answered in place
        // unless the caller explicitly allows an activity.
        val allowActivityLaunch = options.getBoolean("ALLOW_ACTIVITY_LAUNCH")
        // Without activity launch, refresh and get-token requests are answered directly;
        // every other case is handed over to AccountAccessActivity.
        val appOptionAction: String
        when (action) {
            ACTION_RUN_SSO -> appOptionAction = "SSO"
            ACTION_REFRESH_TOKEN -> if (!allowActivityLaunch) {
                // Refreshing in place requires the caller's signature to pass the check; otherwise
                // an error with code 0 is sent.
                if (SignatureHelper.checkSignatures(mContext, options)) {
                    val callback: AuthenticatorHelper.OnRefreshTokenReceivedCallback =
                        object : AuthenticatorHelper.OnRefreshTokenReceivedCallback {
                            override fun onErrorRefreshToken(errorCode: Int, message: String?) {
                                response.onError(errorCode, message)
                            }

                            override fun onRefreshTokenReceived(bundle: Bundle?) {
                                response.onResult(bundle)
                            }
                        }
                    // The refresh completes through the callback, which forwards either a result
                    // bundle or an error to the waiting response.
                    AuthenticatorHelper.refreshToken(
                        mContext,
                        AccountManager.get(mContext),
                        account,
                        authTokenType,
                        options,
                        callback
                    )
                } else {
                    response.onError(
                        0,
                        "[SsoAuthenticator] Application is not authorized for ACTION_REFRESH_TOKEN"
                    )
                }
                // Returning null while the callback may still be pending is what lets
                // AccountManager wait for response.onResult or response.onError.
                return null
            } else {
                appOptionAction = "REFRESH_TOKEN"
            }

            ACTION_GET_TOKEN -> if (!allowActivityLaunch) {
                // The signature check result is passed on rather than enforced here. A null token
                // is reported as an authorization error with code 0.
                val token = AuthenticatorHelper.getTokenFromAccountManager(
                    AccountManager.get(mContext),
                    account,
                    authTokenType,
                    SignatureHelper.checkSignatures(mContext, options)
                )
                if (token != null) {
                    response.onResult(token)
                } else {
                    response.onError(
                        0,
                        "[SsoAuthenticator] Application is not authorized for ACTION_GET_TOKEN"
                    )
                }
                return null
            } else {
                appOptionAction = "GET_TOKEN"
            }

            ACTION_LOGOUT -> appOptionAction = "LOGOUT"
            else -> appOptionAction = "SSO"
        }
        // Here the app label comes from the EXTRA_CLIENT_APP_NAME option, unlike addAccount, which
        // resolves it through AppLabelResolver.
        val intent = AccountAccessActivity.validateAccountIntent(
            mContext,
            options.getString("EXTRA_CLIENT_APP_NAME"),
            appOptionAction,
            response,
            account,
            account.type,
            authTokenType,
            options
        )
        val b = Bundle()
        b.putParcelable(AccountManager.KEY_INTENT, intent)
        return b
    }

    override fun getAuthTokenLabel(authTokenType: String): String {
        return "full"
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse,
        account: Account,
        features: Array<out String>
    ): Bundle? {
        return null
    }

    private fun computeCallerState(bundle: Bundle): CallerState {
        // The default "" makes a missing key LEGACY. The comparison is case-sensitive, so a value
        // of "SAFE" is also LEGACY.
        if (KEY_OPTION_SECURITY_SAFE != bundle.getString(KEY_OPTION_SECURITY, "")) {
            return CallerState.LEGACY
        }
        // Option KEY_OPTION_SECURITY_SAFE is set
        return if (SignatureHelper.checkSignatures(
                mContext,
                bundle
            )
        ) CallerState.SAFE else CallerState.NEED_VALIDATION
    }

    companion object {
        private const val TAG = "SsoAuthenticator"

        /**
         * Private preferences file name opened by getSharedPreferences below.
         */
        private const val SHARED_PREFERENCES_AUTH_FILE = "seidms_authentication"
        const val KEY_CLIENT_ENDPOINTS: String = "KEY_CLIENT_ENDPOINTS"
        const val KEY_CLIENT_AUTH_STATE: String = "KEY_CLIENT_AUTH_STATE"
        const val KEY_CLIENT_CREDENTIALS: String = "KEY_OPTIONS_CLIENT_CREDENTIALS"
        const val KEY_SIGN_CACHE: String = "KEY_SIGN_CACHE"
        /**
         * Bundle key whose integer value selects one of the ACTION_ codes below in getAuthToken.
         */
        const val KEY_OPTION_ACTION: String = "KEY_OPTION_ACTION"
        const val KEY_OPTION_SECURITY: String = "KEY_OPTION_SECURITY"
        /**
         * Only this exact value in the KEY_OPTION_SECURITY option keeps a caller from being
         * treated as LEGACY.
         */
        const val KEY_OPTION_SECURITY_SAFE: String = "safe"
        /**
         * User-data key under which each account keeps its TokenStorage as JSON.
         */
        const val KEY_TOKEN_STORAGE: String = "KEY_TOKEN_STORAGE"

        // Values for KEY_OPTION_ACTION:
        const val ACTION_RUN_SSO: Int = 1
        const val ACTION_REFRESH_TOKEN: Int = 2
        const val ACTION_GET_TOKEN: Int = 3
        const val ACTION_LOGOUT: Int = 4

        /**
         * Custom error code for a failed silent SSO.
         */
        const val ERROR_SILENT_SSO_FAILED: Int = 1

        /**
         * Stores the serialized auth state and its access token for the given token type on the
         * account and adds the access token to the account's token storage.

         * @param context  the context used for getting the account manager
         * *
         * @param account  the account to update
         * *
         * @param authState used to extract token
         */
        fun updateUserData(
            context: Context?,
            account: Account?,
            authTokenType: String?,
            authState: AuthState
        ) {
            val am = AccountManager.get(context)
            // The full AuthState JSON is stored under a user-data key equal to the token type. The
            // access token is also cached as the account's auth token for that type.
            am.setUserData(
                account,
                authTokenType,
                authState.jsonSerializeString()
            )
            am.setAuthToken(
                account,
                authTokenType,
                authState.accessToken
            )

            // Now updating token storage with the token:
            val tokenStorage: TokenStorage
            // The stored TokenStorage JSON is read back so the new token is merged into it rather
            // than replacing it.
            val tokenStorageString =
                am.getUserData(account, KEY_TOKEN_STORAGE)
            try {
                tokenStorage = TokenStorage.fromJsonString(tokenStorageString)
                // The token type and access token must be non-null here; otherwise the !! throws,
                // and that exception is outside the JSONException handler.
                tokenStorage.addToken(authTokenType!!, authState.accessToken!!)
                am.setUserData(
                    account,
                    KEY_TOKEN_STORAGE,
                    tokenStorage.jsonSerializeString()
                )
            } catch (e: JSONException) {
                // When deserialization fails, only the token-storage update is skipped; the auth
                // state and auth token written above stay in place.
                SEIDMSLog
                    .error("[SsoAuthenticator] Error while updating user data, unable to deserialize TokenStorage")
            }
        }

        /**
         * Every call opens the same private "seidms_authentication" file, so all callers share one
         * preferences store.
         */
        fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                SHARED_PREFERENCES_AUTH_FILE,
                Context.MODE_PRIVATE
            )
        }
    }
}
