/*
 * Shows a profile page in a WebView for an auth module, then reports the outcome to the caller
 * through a ResultReceiver carried in the launching intent. createUserProfileIntent packs the
 * action, the credentials and endpoint config as JSON, and a receiver that wraps the caller's
 * callback. onCreate checks and decodes these, sets up the WebView, and refreshTokenAndLoadPage
 * refreshes the token, installs an SSO cookie and loads the page. A redirect URL, or a back press
 * with no history, goes to closeProfileActivity, which runs logout or another token refresh before
 * sendResultAndFinish. The companion flag active is shared by all instances; it turns true in
 * onCreate and false once a result is sent or the activity is destroyed.
 */
package com.se.module.seidms.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.se.module.seidms.AuthentModule
import com.se.module.seidms.accountmanager.SSOHelper
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.SSOAuthStateToken
import com.se.module.seidms.profile.ProfileAction
import databinding.ActivityProfileBinding
import documents.PdfOpener
import documents.UriCopier

import java.net.HttpCookie
import java.net.URLEncoder

internal class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding
    /**
     * Assigned only after the first token refresh succeeds; its host decides which links stay
     * inside the WebView and which go to an external app.
     */
    private lateinit var mWebViewUrl: Uri
    private lateinit var mClientCredential: ClientCredential
    private lateinit var mEndpointConfig: ClientEndpointsConfiguration
    /**
     * Pending answer for the page's file input; it must receive one value and is then cleared so a
     * later chooser result cannot answer it twice.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The logout contract's output is ignored, so every logout completion is reported as success
     * with a null token.
     */
    private val logoutLauncher = registerForActivityResult(LogoutContract()) {
        sendResultAndFinish(Activity.RESULT_OK, Result.success(null))
    }
    /**
     * Any result code other than RESULT_OK hands null to the WebView, which treats the file
     * selection as cancelled.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (mFilePathCallback != null) {
            val parsedResult: Array<Uri>?
            if (result.resultCode == Activity.RESULT_OK) {
                parsedResult = parseChosenUris(result.data)
            } else {
                parsedResult = null
            }
            mFilePathCallback!!.onReceiveValue(parsedResult)
            // Cleared after delivery so onShowFileChooser sees no stale request.
            mFilePathCallback = null
        } else {
            SEIDMSLog.warning("mFilePathCallback is null, cannot return the chosen file")
        }
    }

    companion object {
        /**
         * Held in the companion object, so it reflects whichever instance last changed it, not one
         * particular activity.
         */
        private var active: Boolean = false

        fun isActive(): Boolean = active

        /**
         * Credentials and endpoint config travel as JSON strings and are rebuilt with fromJson in
         * onCreate; a null bundle from the receiver is replaced by an empty Bundle before
         * SSOAuthStateToken.fromBundle.
         */
        internal fun createUserProfileIntent(
            context: Context?,
            profileAction: ProfileAction,
            clientCredential: ClientCredential,
            endpointConfig: ClientEndpointsConfiguration,
            callback: ((Result<SSOAuthStateToken?>) -> Unit),
        ): Intent {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("EXTRA_ACTION", profileAction)
            intent.putExtra("EXTRA_CLIENT_CREDENTIALS", clientCredential.jsonSerialize().toString())
            intent.putExtra("EXTRA_ENDPOINT_CONFIG", endpointConfig.jsonSerialize().toString())
            intent.putExtra("EXTRA_RESULT_RECEIVER",
                AuthResultReceiver { resultData ->
                    callback(SSOAuthStateToken.fromBundle(resultData ?: Bundle()))
                }
            )
            return intent
        }

        fun isRedirectUrl(url: String, cc: ClientCredential): Boolean {
            return (url.contains(cc.redirectUrlProfile))
                    || (url.contains(cc.redirectUrl))
                    || (url.contains(URLEncoder.encode(cc.redirectUrlProfile, "UTF-8")))
                    || (url.contains(URLEncoder.encode(cc.redirectUrl, "UTF-8")))
                    || url.contains("/identity/idp/login?app=null")
        }
    }

    /**
     * Any URL containing "logout" starts the logout flow; any other URL, or null, refreshes the
     * token and finishes with RESULT_OK or RESULT_CANCELED to match the refresh outcome.
     */
    private fun closeProfileActivity(url: String?) {
        binding.progressBar.visibility = View.VISIBLE
        val module = AuthentModule.peekInstance()
        if (module != null) {
            if ((url != null) && url.contains("logout")) {
                module.launchLogout(logoutLauncher)
            } else {
                module.refreshAccessToken(
                    this@ProfileActivity,
                ) { result ->
                    if (result.isSuccess) {
                        sendResultAndFinish(Activity.RESULT_OK, result)
                    } else {
                        sendResultAndFinish(Activity.RESULT_CANCELED, result)
                    }
                }
            }
        } else {
            val sdkError = Result.failure<SSOAuthStateToken?>(SEAuthentModuleException("Module instance is null"))
            sendResultAndFinish(Activity.RESULT_CANCELED, sdkError)
        }
    }

    /**
     * The Result is stored as a Serializable under ARG_AUTH_STATE; if the intent carries no
     * receiver, the activity still finishes but nobody is told.
     */
    private fun sendResultAndFinish(resultCode: Int, result: Result<SSOAuthStateToken?>) {
        /**
         * ProfileActivity is no longer active once the result is sent
         */
        active = false

        val resultReceiver = this.intent.getParcelableExtra<ResultReceiver>("EXTRA_RESULT_RECEIVER")
        val bundle = Bundle()
        bundle.putSerializable("ARG_AUTH_STATE", result)
        resultReceiver?.send(resultCode, bundle)
        this.finish()
    }

    /**
     * A single data URI takes priority; a Drive URI is copied to the cache through UriCopier and
     * others are reparsed from dataString. Multiple picks come through clipData; with neither, or
     * when the copy yields null, the result is null.
     */
    private fun parseChosenUris(data: Intent?): Array<Uri>? {
        var parsedResult: Array<Uri>? = null
        val resultingData = data?.data
        if (resultingData != null) {
            val chosenUri: Uri?
            if (UriCopier.isDriveUri(resultingData)) {
                chosenUri = UriCopier.copyToCache(resultingData, this)
            } else {
                chosenUri = data?.dataString?.let { Uri.parse(it) }
            }
            SEIDMSLog.debug("[ProfileActivity] onShowFileChooser parsedResult: $chosenUri")
            if (chosenUri != null) {
                parsedResult = arrayOf(chosenUri)
            }
        } else if (data?.clipData != null) {
            // Several files picked come as clip data, without a single data uri.
            val clipData = data.clipData!!
            // One entry per clip item, so picking three files gives an array of three URIs.
            parsedResult = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        }
        return parsedResult
    }

    /**
     * Two callbacks are nested: token refresh, then SSO cookie creation. A failure at either stage
     * ends the activity with RESULT_CANCELED and wraps the cause.
     */
    private fun refreshTokenAndLoadPage(webViewUrl: String) {
        // onCreate returns early when peekInstance is null, and this call runs only after that
        // check.
        val module = AuthentModule.peekInstance()!!

        module.refreshAccessToken(this) { result ->
            if (result.isSuccess) {
                val token = result.getOrThrow()

                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                mWebViewUrl = Uri.parse(webViewUrl)

                SSOHelper.prepareSSOCookie(token.accessToken, mEndpointConfig) { result ->
                    if (result.isSuccess) {
                        val cookie = result.getOrThrow()
                        setSsoCookie(cookie)
                        // The load is posted to the WebView's message queue instead of being
                        // called directly from the cookie callback.
                        binding.webView.post { binding.webView.loadUrl(webViewUrl) }
                    }
                    result.exceptionOrNull()?.let { ex ->
                        sendResultAndFinish(
                            Activity.RESULT_CANCELED,
                            Result.failure(
                                SEAuthentModuleException(
                                    "Exception during SSO cookie setup",
                                    ex,
                                ),
                            ),
                        )
                    }
                }
            }
            // Handles a failed token refresh; the success branch above ends its own failures
            // through the cookie callback.
            result.exceptionOrNull()?.let { ex ->
                sendResultAndFinish(
                    Activity.RESULT_CANCELED,
                    Result.failure(
                        SEAuthentModuleException(
                            "Exception during profile token refresh",
                            ex,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * The cookie is set for the https origin of the cookie's own domain, and flush writes it to
     * persistent storage before the page loads.
     */
    private fun setSsoCookie(httpCookie: HttpCookie) {
        val cookieManager = CookieManager.getInstance()
        val cookieString = SSOHelper.createCookieString(httpCookie)
        SEIDMSLog.debug("[ProfileActivity] $mWebViewUrl Cookie=\"$cookieString\"")
        cookieManager.setCookie("https://${httpCookie.domain}", cookieString)
        cookieManager.flush()
    }

    private fun configureWebView(profileActionType: ProfileAction) {
        val purple = resources.getColor(com.se.eeo.R.color.seui_primary_active, theme)
        binding.progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(purple, PorterDuff.Mode.SRC_IN)
        // JavaScript must be enabled for the PdfBlobInterface bridge, which pages reach under the
        // name ProfileJSHandler.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.addJavascriptInterface(PdfBlobInterface(this@ProfileActivity), "ProfileJSHandler")
        // Instead of a normal download, the WebView loads a script built by PdfOpener from the
        // download URL.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            SEIDMSLog.debug("[ProfileActivity] onDownloadStart $url")

            // The download is replaced by a script loaded into the page
            binding.webView.loadUrl(PdfOpener.blobScript(url))
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page finishes, so the spinner shown by closeProfileActivity is
                // hidden again if another page loads.
                binding.webView.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url: String = request.url.toString()
                SEIDMSLog.info("[ProfileActivity] loading url: $url")

                // The redirect check comes first, so a redirect URL closes the screen even when
                // its host differs from the profile page.
                if (isRedirectUrl(url, mClientCredential)) {
                    closeProfileActivity(url)
                    return true
                }
                /**
                 * Open in external browser if the host is not same
                 */
                if (request.url.host != mWebViewUrl.host) {
                    // If no app can open the external link, the error is logged and the WebView's
                    // default handling loads it in place.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        SEIDMSLog.error("[ProfileActivity] shouldOverrideUrlLoading: $e")
                    }
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                SEIDMSLog.debug("[ProfileActivity] onShowFileChooser")
                // A request that is still pending gets null first, so the WebView sees it as
                // cancelled before the new one replaces it.
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = filePathCallback
                try {
                    val intent = Intent.createChooser(fileChooserParams.createIntent(), "File Chooser")
                    fileChooserLauncher.launch(Intent.createChooser(intent, "File Chooser"))
                    // Returning true tells the WebView that the callback will be answered later by
                    // fileChooserLauncher.
                    return true
                } catch (e: ActivityNotFoundException) {
                    return false
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        /**
         * Simulate the redirect if no back pages
         */
        if (binding.webView.canGoBack()) {
            // Earlier pages in the WebView history are used before the screen closes.
            binding.webView.goBack()
        } else {
            // The current URL is passed on, so pressing back on a logout page starts logout.
            closeProfileActivity(binding.webView.url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only the framework action bar is hidden; AppCompat's support action bar is not touched
        // here.
        actionBar?.hide()

        // Set before validation, so each early failure below clears it again through
        // sendResultAndFinish.
        active = true

        /**
         * If there's no extras, we just return a failure.
         */
        val extras = this.intent.extras
        if (extras == null) {
            sendResultAndFinish(Activity.RESULT_CANCELED, Result.failure(
                SEAuthentModuleException("Profile Extras cannot be null"))
            )
            return
        }

        if (AuthentModule.peekInstance() == null) {
            sendResultAndFinish(Activity.RESULT_CANCELED, Result.failure(
                SEAuthentModuleException("Module instance is null"))
            )
            return
        }

        try {
            // A missing string becomes empty and is passed to fromJson; any exception it throws
            // ends the activity as RESULT_CANCELED.
            val ccString = extras.getString("EXTRA_CLIENT_CREDENTIALS") ?: ""
            mClientCredential = ClientCredential.fromJson(ccString)
        } catch (e: Exception) {
            /**
             * If there's an exception during deserialization, we just return a failure.
             */
            sendResultAndFinish(Activity.RESULT_CANCELED, Result.failure(
                SEAuthentModuleException("Cannot deserialize client credentials for profile"))
            )
            return
        }

        try {
            val ecString = extras.getString("EXTRA_ENDPOINT_CONFIG") ?: ""
            mEndpointConfig = ClientEndpointsConfiguration.fromJson(ecString)
        } catch (e: Exception) {
            /**
             * If there's an exception during deserialization, we just return a failure.
             */
            sendResultAndFinish(Activity.RESULT_CANCELED, Result.failure(
                SEAuthentModuleException("Cannot deserialize endpoints config for profile"))
            )
            return
        }

        /**
         * There's no action on the extras, we just return a failure.
         */
        val profileActionType = extras.getParcelable<ProfileAction>("EXTRA_ACTION")
        if (profileActionType == null) {
            sendResultAndFinish(Activity.RESULT_CANCELED, Result.failure(
                SEAuthentModuleException("Profile action cannot be null"))
            )
            return
        }

        // The WebView is configured only after every extra has passed its check, and before the
        // token refresh that loads the page.
        configureWebView(profileActionType)
        // The page URL comes from the profile action applied to the decoded endpoint config.
        refreshTokenAndLoadPage(profileActionType.getUrl(mEndpointConfig))
    }

    override fun onDestroy() {
        (binding.webView.parent as ViewGroup).removeAllViews()
        binding.webView.removeAllViews()
        binding.webView.destroy()
        super.onDestroy()
        // Cleared after super.onDestroy, even when no result was sent.
        active = false
    }

    override fun onResume() {
        super.onResume()
        // If the module instance disappeared while the activity was in the background, the screen
        // closes with a failure when it resumes.
        if (AuthentModule.peekInstance() == null) {
            sendResultAndFinish(
                Activity.RESULT_CANCELED,
                Result.failure(
                    SEAuthentModuleException("Module instance is null")
                ),
            )
            return
        }
    }
}
