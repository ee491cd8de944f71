/*
 * Runs the sign-in and sign-out flows of the identity module inside a transparent activity and
 * returns the outcome to the caller as an activity result. Login may first try SSO through an
 * existing account. Otherwise it runs endpoint autodiscovery, opens the authorization page in a
 * custom tab, exchanges the returned code for tokens, creates the account and finishes with the
 * resulting state. Logout is driven from onResume and reads the stored endpoints from
 * AccountManager. It then requests a logout token and, outside China, opens the logout page in the
 * browser, completing when the activity resumes again. The credential, known endpoints, tab color
 * and logout progress are kept in saved state so a recreated activity can carry on.
 */
package com.se.module.seidms.activities

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.OperationCanceledException
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.analytics.Analytics
import app.auth.apigee.AuthStateBroadcaster
import app.auth.apigee.BrowserIntentFactory
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.CookieConsentOption
import com.se.eeo.R
import com.se.module.seidms.accountmanager.AuthenticatorHelper
import com.se.module.seidms.accountmanager.SSOClientAuthentication
import com.se.module.seidms.accountmanager.SSOHelper
import com.se.module.seidms.accountmanager.SdkCredentials
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.exception.SSOServiceException
import com.se.module.seidms.helpers.AutoDiscoveryHelper
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.SSOAuthStateToken
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.CustomTabManager
import org.json.JSONException
import org.json.JSONObject
import userprofile.UserProfileStore

internal class ResultManagerActivity : AppCompatActivity() {
  companion object {
    const val ARG_AUTH_STATE = "ARG_AUTH_STATE"
    const val EXTRA_CUSTOM_TAB_COLOR = "EXTRA_CUSTOM_TAB_COLOR"
    const val EXTRA_PERFORM_LOGIN = "EXTRA_PERFORM_LOGIN"
    const val EXTRA_PERFORM_LOGOUT = "EXTRA_PERFORM_LOGOUT"
    private const val EXTRA_LOGOUT_STARTED = "EXTRA_LOGOUT_STARTED"
    const val EXTRA_CLIENT_CREDENTIAL = "EXTRA_CLIENT_CREDENTIAL"
    const val EXTRA_CLIENT_ENDPOINTS = "EXTRA_CLIENT_ENDPOINTS"
    const val EXTRA_ADDITIONAL_PARAMETERS = "EXTRA_ADDITIONAL_PARAMETERS"

    /**
     * Builds the intent that starts the login flow. The credential travels as a JSON string, and
     * the extra parameters are packed into one JSON object string that onCreate parses back. If
     * building that JSON fails, the extra is left out and login goes on without those parameters.
     */
    fun createLoginIntent(
      context: Context,
      clientCredential: ClientCredential,
      customTabColor: Int?,
      additionalParameters: Map<String, String>?
    ): Intent {
      return Intent(context, ResultManagerActivity::class.java).apply {
        customTabColor?.let { putExtra(EXTRA_CUSTOM_TAB_COLOR, it) }
        putExtra(EXTRA_PERFORM_LOGIN, true)
        putExtra(
          EXTRA_CLIENT_CREDENTIAL,
          clientCredential.jsonSerialize().toString()
        )

        // SINGLE_TOP with CLEAR_TOP reuses an instance already on top of the task instead of
        // stacking a second one; that instance gets onNewIntent rather than onCreate.
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        additionalParameters?.let {
          try {
            val jsonAdditionalParams = JSONObject()
            it.forEach { (key, value) -> jsonAdditionalParams.put(key, value) }
            putExtra(EXTRA_ADDITIONAL_PARAMETERS, jsonAdditionalParams.toString())
          } catch (e: JSONException) {
            SEIDMSLog.warning("[ResultManagerActivity] $e")
          }
        }
      }
    }

    /**
     * Builds the intent for the logout flow. Unlike login, it carries no additional parameters.
     */
    fun createLogoutIntent(
      context: Context,
      clientCredential: ClientCredential,
      customTabColor: Int?
    ): Intent {
      return Intent(
        context,
        ResultManagerActivity::class.java
      ).apply {
        customTabColor?.let { putExtra(EXTRA_CUSTOM_TAB_COLOR, it) }
        putExtra(EXTRA_PERFORM_LOGOUT, true)
        putExtra(
          EXTRA_CLIENT_CREDENTIAL,
          clientCredential.jsonSerialize().toString()
        )

        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
    }
  }

  private lateinit var mClientCredential: ClientCredential

  /**
   * Set only when the login result triggers autodiscovery, or restored from saved state.
   * launchCustomTabLogin does not store the endpoints it receives, so on a first login result this
   * is null.
   */
  private var endpointsConfiguration: ClientEndpointsConfiguration? = null

  /**
   * Kept so that onResume can dispose of the tab connection when the user comes back from the
   * logout page.
   */
  private var customTabManager: CustomTabManager? = null

  /**
   * logoutRequested comes from the launch intent. logoutStarted becomes true once startLogout has
   * run, so the next onResume treats the return from the browser as completion.
   */
  private var logoutRequested = false
  private var logoutStarted = false

  // Custom tab color passed through the launch intent
  private var customTabColor = -1

  /**
   * Registered as a field initializer because the Activity Result API requires registration before
   * the activity reaches STARTED. Only the resultCode decides cancellation; every other code goes
   * on to read the AppAuth response and exception from the data intent.
   */
  private val loginLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      with(result) {
        if (this.resultCode == RESULT_CANCELED) {
          finishAborted()
        } else {
          this.data?.let { data ->
            val response = AuthorizationResponse.fromIntent(data)
            val ex = AuthorizationException.fromIntent(data)
            val authState = AuthState(response, ex)

            // AuthState is built from both values; with no exception it holds the response, which
            // exchangeAuthorizationCode later reads.
            if (ex != null) {
              // Authorization error
              finishWithError(SEAuthentModuleException("Custom tab result authorization error", ex))
            } else {
              if (endpointsConfiguration == null) {
                // Endpoints not known yet, run the autodiscovery first
                AutoDiscoveryHelper.performAutoDiscovery(
                  Uri.parse(mClientCredential.autodiscoveryUrl),
                  mClientCredential.environment
                ) { result ->
                  if (result.isSuccess) {
                    // Stored so onSaveInstanceState can persist it. The success branch and the
                    // exceptionOrNull branch below are exclusive, so exactly one of them runs.
                    endpointsConfiguration = result.getOrThrow()
                    exchangeAuthorizationCode(
                      this@ResultManagerActivity,
                      endpointsConfiguration!!,
                      mClientCredential,
                      authState
                    )
                  }
                  result.exceptionOrNull()?.let {
                    finishWithError(SEAuthentModuleException("Custom tab result performAutoDiscovery error", it))
                  }
                }
              } else {
                exchangeAuthorizationCode(
                  this@ResultManagerActivity,
                  endpointsConfiguration!!,
                  mClientCredential,
                  authState
                )
              }
            }
          } ?: finishWithError(
            SEAuthentModuleException("Custom tab result data is null")
          )
        }
      }
    }

  /**
   * Reads the launch extras only on a fresh start; after recreation everything comes from saved
   * state instead. Any exception, such as a malformed credential JSON or a missing saved key, ends
   * the activity through finishWithError.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.seidms_Theme_Transparent)

    try {
      if (savedInstanceState == null) {
        with(intent) {
          // -1 when the extra is absent, the same as the field's initial value.
          customTabColor = getIntExtra(EXTRA_CUSTOM_TAB_COLOR, -1)

          val performLogin = getBooleanExtra(EXTRA_PERFORM_LOGIN, false)

          logoutRequested = getBooleanExtra(EXTRA_PERFORM_LOGOUT, false)

          val additionalParameters = parseAdditionalParameters(
            getStringExtra(EXTRA_ADDITIONAL_PARAMETERS)
          )

          mClientCredential = ClientCredential.fromJson(
            getStringExtra(EXTRA_CLIENT_CREDENTIAL) ?: "{}"
          )

          // Login starts right away. Logout is only flagged here, because onResume starts it.
          if (performLogin) {
            performLogin(additionalParameters)
          } else if (logoutRequested) {
            logoutStarted = false
          }
        }
      } else {
        // The endpoints are saved only once they are known, so their key may be missing.
        if (savedInstanceState.containsKey(EXTRA_CLIENT_ENDPOINTS)) {
          endpointsConfiguration =
            ClientEndpointsConfiguration
              .fromJson(
                savedInstanceState.getString(
                  EXTRA_CLIENT_ENDPOINTS
                )!!
              )
        }
        mClientCredential = ClientCredential
          .fromJson(
            savedInstanceState.getString(
              EXTRA_CLIENT_CREDENTIAL
            )!!
          )

        customTabColor = savedInstanceState.getInt(EXTRA_CUSTOM_TAB_COLOR)
        // A logout under way goes on after the activity is recreated.
        logoutRequested = savedInstanceState.getBoolean(EXTRA_PERFORM_LOGOUT)
        logoutStarted = savedInstanceState.getBoolean(EXTRA_LOGOUT_STARTED)
      }
    } catch (e: Exception) {
      finishWithError(SEAuthentModuleException("Error during ResultManagerActivity onCreate", e))
    }
  }

  /**
   * Only replaces the stored intent; the extras are not read again, so a reused instance keeps its
   * current flow.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
  }

  /**
   * Each resume while a logout is requested moves it forward. The first one starts it; a later
   * one, such as the return from the browser logout page, closes the custom tab connection and
   * completes.
   */
  override fun onResume() {
    super.onResume()

    if (logoutRequested) {
      SEIDMSLog.info("[ResultManagerActivity] onResume mLogoutStarted=$logoutStarted")
      if (!logoutStarted) {
        logoutStarted = true
        startLogout()
      } else {
        customTabManager?.dispose()
        handleLogoutCompleted()
      }
    }
  }

  /**
   * Saves exactly the state that the else branch of onCreate restores, including the private
   * started flag.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    endpointsConfiguration?.let {
      outState.putString(EXTRA_CLIENT_ENDPOINTS, it.jsonSerialize().toString())
    }

    outState.putString(EXTRA_CLIENT_CREDENTIAL, mClientCredential.jsonSerialize().toString())

    outState.putInt(EXTRA_CUSTOM_TAB_COLOR, customTabColor)
    outState.putBoolean(EXTRA_PERFORM_LOGOUT, logoutRequested)
    outState.putBoolean(EXTRA_LOGOUT_STARTED, logoutStarted)
  }

  /**
   * Builds a code-flow AuthorizationRequest that forces the login prompt. It adds the app name
   * and, unless the caller gave one, a cookie consent value. When the caller passes a map, that
   * same map is modified. Example: {ui_locales=fr} becomes {ui_locales=fr, app=<applicationName>,
   * cookieConsent=<DisableCookie value>}.
   */
  private fun buildLoginRequest(
    clientCredential: ClientCredential,
    endpointsConfiguration: ClientEndpointsConfiguration,
    applicationAdditionalParameters: MutableMap<String, String>?
  ): AuthorizationRequest {
    val additionalParameters = applicationAdditionalParameters ?: mutableMapOf()

    val serviceConfiguration = AuthorizationServiceConfiguration(
      Uri.parse(
        endpointsConfiguration.authorizationEndpoint
      ), // authorization endpoint
      Uri.parse(endpointsConfiguration.tokenEndpoint) // token endpoint
    )

    val builder = AuthorizationRequest.Builder(
      serviceConfiguration,
      clientCredential.clientId,
      ResponseTypeValues.CODE,
      Uri.parse(clientCredential.redirectUrl)
    )

    // Force the login prompt
    builder.setPrompt("login")

    // China endpoints request the uid scope
    if (endpointsConfiguration.isChina) {
      // Outside China no scope is set on the builder.
      builder.setScope("openid profile uid web")
    }

    // Name of the calling application
    additionalParameters["app"] = clientCredential.applicationName

    // A cookieConsent supplied by the caller is kept; the default is used only when the key is
    // absent.
    additionalParameters.computeIfAbsent("cookieConsent") {
      CookieConsentOption.DisableCookie.value
    }

    builder.setAdditionalParameters(additionalParameters)
    return builder.build()
  }

  /**
   * Returns an empty bundle when there is no module instance or no recorded flow time; otherwise
   * it holds the duration.
   */
  private fun buildAnalyticsBundle(): Bundle {
    val bundle = Bundle()
    val authModule = AuthentModule.peekInstance()
    if (authModule != null) {
      val flowTime = authModule.lastFlowTime
      if (flowTime != null) {
        bundle.putLong("duration", flowTime.duration)
      }
    }
    return bundle
  }

  /**
   * Turns the JSON string from the intent back into a map, dropping entries with empty values. A
   * null string gives an empty map. Example: {"a":"x","b":""} gives {a=x}. Invalid JSON throws,
   * which the catch in onCreate handles.
   */
  private fun parseAdditionalParameters(extraParamsString: String?): MutableMap<String, String> {
    val map = mutableMapOf<String, String>()
    val json = JSONObject(extraParamsString ?: "{}")
    json.keys().forEach { key ->
      val value = json.getString(key)
      if (value.isNotEmpty()) {
        map[key] = value
      }
    }
    return map
  }

  /**
   * Turns the authorization code into tokens and passes the outcome to handleExchangeResponse from
   * the request callback.
   */
  fun exchangeAuthorizationCode(
    context: Context,
    clientEndpointsConfiguration: ClientEndpointsConfiguration,
    clientCredential: ClientCredential,
    authState: AuthState
  ) {
    // Secure authentication for China using client secret is mandatory
    if (clientEndpointsConfiguration.isChina) {
      if (clientCredential.clientSecret.isNullOrEmpty()) {
        finishWithError(
          SSOServiceException.createAuthError(
            message = "Client Secret must be specified for China",
            cause = null
          )
        )
        return
      }
    }

    // Not null here, because this is reached only when the authorization result had no exception,
    // so AuthState was built from the response.
    val tokenRequest =
      authState.lastAuthorizationResponse!!.createTokenExchangeRequest() // Exchange code for token

    val updatedTokenRequest = AuthenticatorHelper.removeScope(
      tokenRequest,
      authState.authorizationServiceConfiguration
    )

    // The client authentication is chosen from the secret and the configured authentication type.
    val clientAuthentication = SSOClientAuthentication.getClientAuthentication(
      clientCredential.clientSecret,
      clientCredential.clientAuthenticationType
    )

    val authService = AuthorizationService(context)
    authService.performTokenRequest(
      updatedTokenRequest,
      clientAuthentication
    ) { authorizationResponse, authorizationException ->
      handleExchangeResponse(
        authorizationResponse,
        authorizationException,
        clientEndpointsConfiguration,
        clientCredential,
        authState
      )
    }
    authService.dispose()
  }

  /**
   * Used when the user closes the custom tab. It records AUTH_FLOW_ABORTED when a module instance
   * exists, then returns RESULT_CANCELED with no data.
   */
  private fun finishAborted() {
    val authModule = AuthentModule.peekInstance()
    if (authModule != null) {
      val bundle = buildAnalyticsBundle()
      Analytics.logEvent("seidms", "AUTH_FLOW_ABORTED", bundle, authModule)
    }

    setResult(RESULT_CANCELED)
    finish()
  }

  /**
   * The Result is stored under ARG_AUTH_STATE and sent with RESULT_OK, after AUTH_FLOW_COMPLETE is
   * logged.
   */
  private fun finishWithAuthResult(authResult: Result<Any?>) {
    val output = Intent()
    output.putExtra(ARG_AUTH_STATE, authResult)

    SEIDMSLog.info("[ResultManagerActivity] AUTH_FLOW_COMPLETE")
    val authModule = AuthentModule.peekInstance()
    if (authModule != null) {
      val bundle = buildAnalyticsBundle()
      Analytics.logEvent("seidms", "AUTH_FLOW_COMPLETE", bundle, authModule)
    }

    setResult(RESULT_OK, output)
    finish()
  }

  /**
   * Converts the AppAuth state into the module's SSO result before finishing.
   */
  private fun finishWithSsoState(
    authState: AuthState,
    clientEndpointsConfiguration: ClientEndpointsConfiguration
  ) {
    finishWithAuthResult(
      SSOHelper.authStateToSSOAuthStateResult(
        applicationContext,
        authState,
        clientEndpointsConfiguration
      )
    )
  }

  /**
   * Errors are also sent with RESULT_OK, as a failed Result under ARG_AUTH_STATE, so callers must
   * check the Result and not the result code. Only cancellation uses RESULT_CANCELED.
   */
  private fun finishWithError(ex: Throwable) {
    SEIDMSLog.warning("[ResultManagerActivity] $ex")

    val output = Intent()
    output.putExtra(ARG_AUTH_STATE, Result.failure<SSOAuthStateToken>(SSOServiceException.fromThrowable(ex)))

    setResult(RESULT_OK, output)
    finish()
  }

  /**
   * Merges the token response into authState, then fails on an exception or an empty access token.
   * Otherwise it creates the account and finishes when that callback returns.
   */
  fun handleExchangeResponse(
    authorizationResponse: TokenResponse?,
    authorizationException: AuthorizationException?,
    clientEndpointsConfiguration: ClientEndpointsConfiguration,
    clientCredential: ClientCredential,
    authState: AuthState
  ) {
    authState.update(authorizationResponse, authorizationException)

    if (authorizationException != null) {
      // The error code is preferred; the description is used only when the code is null.
      val errorMessage = authorizationException.error
        ?: authorizationException.errorDescription
      finishWithError(SSOServiceException.createAuthError(errorMessage, authorizationException.cause))
    } else {
      if (authState.accessToken.isNullOrEmpty()) {
        finishWithError(
          SSOServiceException.createAuthError("authState accessToken is null or empty", null)
        )
      } else {
        SEIDMSLog.info("[ResultManagerActivity] create new account for current app")
        AuthenticatorHelper.createNewAccount(
          authState,
          clientEndpointsConfiguration,
          clientCredential,
          this
        ) { result ->
          if (result.isSuccess) {
            finishWithSsoState(authState, clientEndpointsConfiguration)
          }
          result.exceptionOrNull()?.let {
            finishWithError(it)
          }
        }

        // Starts right after the account creation request, without waiting for its callback. Its
        // outcome is only logged and does not change the activity result.
        runSdkCredentialsSso(authState, clientEndpointsConfiguration)
      }
    }
  }

  /**
   * Unlike finishAborted, this logs no analytics event.
   */
  private fun finishCancelled() {
    setResult(RESULT_CANCELED)
    finish()
  }

  /**
   * Clears stored user profiles, logs the logout and publishes an empty AuthState with no extra
   * data when a module instance exists, then returns RESULT_OK.
   */
  private fun handleLogoutCompleted() {
    SEIDMSLog.info("[ResultManagerActivity] handleLogoutCompleted")
    UserProfileStore.clearAll(applicationContext)

    AuthentModule.peekInstance()?.apply {
      Analytics.logEvent("seidms", "AUTH_LOGOUT", buildAnalyticsBundle(), this)
      AuthStateBroadcaster.publishAuthState(
        mutableMapOf(),
        AuthState()
      )
    }

    setResult(RESULT_OK)
    finish()
  }

  /**
   * Discovers the endpoints, then opens the login page.
   */
  private fun performAutodiscoveryLogin(clientCredential: ClientCredential, additionalParameters: MutableMap<String, String>) {
    AutoDiscoveryHelper.performAutoDiscovery(
      Uri.parse(clientCredential.autodiscoveryUrl),
      clientCredential.environment
    ) { result ->
      if (isDestroyed) {
        SEIDMSLog.error("[ResultManagerActivity] Activity destroyed during autodiscovery")
        finishWithError(SEAuthentModuleException("ResultManagerActivity destroyed during autodiscovery"))
        return@performAutoDiscovery
      }

      if (result.isSuccess) {
        launchCustomTabLogin(clientCredential, result.getOrThrow(), additionalParameters)
      }
      result.exceptionOrNull()?.let {
        finishWithError(it)
      }
    }
  }

  /**
   * Builds the request and a custom tabs intent tinted with customTabColor, then starts the
   * browser through loginLauncher so the result comes back to the callback above. A missing
   * browser is reported as a browser-not-found error. The service is disposed after launch,
   * whether or not the launch failed.
   */
  private fun launchCustomTabLogin(
    clientCredential: ClientCredential,
    endpointsConfiguration: ClientEndpointsConfiguration,
    additionalParameters: MutableMap<String, String>?
  ) {
    val authRequest = buildLoginRequest(clientCredential, endpointsConfiguration, additionalParameters)
    val authService = AuthorizationService(this)
    val customTabsConnection = authService.customTabManager
    val customTabsIntent = BrowserIntentFactory.createCustomTabsIntent(
      customTabsConnection,
      customTabColor
    )

    try {
      val authIntent = authService.getAuthorizationRequestIntent(authRequest, customTabsIntent)
      authIntent?.let {
        SEIDMSLog.debug("[ResultManagerActivity] custom tabs login: ${customTabsIntent.intent.data}")
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        loginLauncher.launch(it)
      }
    } catch (e: ActivityNotFoundException) {
      finishWithError(SSOServiceException.createBrowserNotFoundError("Browser not found", e))
    } finally {
      authService.dispose()
    }
  }

  /**
   * When an account already exists, SSO is tried first. A null token or a failure falls back to
   * the full login; a token finishes straight away.
   */
  private fun performLogin(additionalParameters: MutableMap<String, String>) {
    if (AuthenticatorHelper.getAccount(this) != null) {
      SEIDMSLog.info(
        "[ResultManagerActivity] Trying login but an account was found, running SSO instead"
      )
      AuthentModule.peekInstance()?.runSso(this) { result ->
        if (result.isSuccess) {
          val token = result.getOrNull()
          if (token == null) {
            // No token returned by SSO, fall back to the login flow
            SEIDMSLog.warning(
              "[ResultManagerActivity] SSO has run but no token returned. Running login"
            )
            performAutodiscoveryLogin(mClientCredential, additionalParameters)
          } else {
            finishWithAuthResult(Result.success(token))
          }
        }

        result.exceptionOrNull()?.let {
          SEIDMSLog.warning("[ResultManagerActivity] SSO failed. Running login. $it")
          performAutodiscoveryLogin(mClientCredential, additionalParameters)
        }
      }
    } else {
      performAutodiscoveryLogin(mClientCredential, additionalParameters)
    }
  }

  /**
   * With no account, the user is treated as logged out. Otherwise a first getAuthToken call reads
   * the stored endpoints JSON from the result bundle to decide between a direct finish and the
   * browser logout page. The callbacks run on the main thread through Handler(mainLooper).
   */
  private fun startLogout() {
    val account = AuthenticatorHelper.getAccount(this)

    if (account == null) {
      // No account found for the application, we
      // consider the user is already log out
      handleLogoutCompleted()
    } else {
      val am = AccountManager.get(this)
      val accountManagerCallback = AccountManagerCallback<Bundle> { future ->
        try {
          val bundle = future.result
          val clientEndpointConfigJson = bundle.getString(
            "KEY_CLIENT_ENDPOINTS"
          )

          // Defaults to China, so when the bundle has no endpoints JSON the logout completes
          // without the page. This also ensures launchLogoutPage is reached only with a parsed,
          // non-null config.
          var isChina = true
          var clientEndpointConfig: ClientEndpointsConfiguration? = null

          if (clientEndpointConfigJson != null) {
            clientEndpointConfig = ClientEndpointsConfiguration
                .fromJson(clientEndpointConfigJson)

            isChina = clientEndpointConfig.isChina
          }

          // Request the logout token, then finish directly for China
          // or open the logout page otherwise
          requestLogoutToken(account) {
            // The callback ignores the logout token result; the choice depends only on the
            // endpoints read above.
            if (isChina) {
              handleLogoutCompleted()
            } else {
              launchLogoutPage(clientEndpointConfig!!)
            }
          }
        } catch (e: OperationCanceledException) {
          // The token request was cancelled
          finishCancelled()
        } catch (e: Exception) {
          // For other failures, the logout token is still requested and the logout completes
          // locally, with no browser page.
          SEIDMSLog.warning(
            "[ResultManagerActivity] Failed to get the necessary information " +
              "from the AccountManager while logout: $e"
          )

          requestLogoutToken(account) {
            handleLogoutCompleted()
          }
        }
      }
      am.getAuthToken(
        account,
        mClientCredential.clientId,
        AuthenticatorHelper.getTokenBundle(this),
        this,
        accountManagerCallback,
        Handler(mainLooper)
      )
    }
  }

  /**
   * Same getAuthToken call as in startLogout, but with the logout bundle from AuthenticatorHelper,
   * using the client id as the token type.
   */
  private fun requestLogoutToken(
    account: Account,
    cb: AccountManagerCallback<Bundle>
  ) {
    val am = AccountManager.get(this)
    am.getAuthToken(
      account,
      mClientCredential.clientId,
      AuthenticatorHelper.getLogoutBundle(this),
      this,
      cb,
      Handler(mainLooper)
    )
  }

  /**
   * Runs SSO for the SDK's own client credentials, chosen by environment and China flag, using the
   * token just obtained.
   */
  private fun runSdkCredentialsSso(
    firstAppAuthState: AuthState,
    clientEndpointsConfiguration: ClientEndpointsConfiguration
  ) {
    val credentials = SdkCredentials.getClientCredentials(
      clientEndpointsConfiguration.environment,
      clientEndpointsConfiguration.isChina
    )

    // Not null here, because handleExchangeResponse calls this only after checking that the access
    // token is not empty.
    val accessToken = firstAppAuthState.accessToken!!
    SSOHelper.runSSOAndSaveAccount(
      this,
      accessToken,
      credentials,
      clientEndpointsConfiguration
    ) { authState ->
      authState?.let {
        if (it.authorizationException != null) {
          SEIDMSLog.error("[ResultManagerActivity] SSO for SDK error: ${it.authorizationException}")
        } else {
          SEIDMSLog.info("[ResultManagerActivity] SSO for SDK success")
        }
      } ?: SEIDMSLog.info("[ResultManagerActivity] User denied access to the account")
    }
  }

  /**
   * Builds the logout URL from the redirect URL and application name, then opens it in the
   * browser. The activity stays alive, and the next onResume completes the logout.
   */
  private fun launchLogoutPage(clientEndpointConfig: ClientEndpointsConfiguration) {
    val redirectUrl = mClientCredential.redirectUrl
    val logoutUrl = clientEndpointConfig.getLogoutUrl(redirectUrl, mClientCredential.applicationName)

    customTabManager = CustomTabManager(this)

    val logoutIntent = BrowserIntentFactory.createBrowserIntent(
      this,
      Uri.parse(logoutUrl),
      customTabManager!!,
      customTabColor
    )

    startActivity(logoutIntent)
  }
}
