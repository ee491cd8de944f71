/*
 * Shows one feature's terms document from the app assets in a web view and records the user's
 * acceptance of it. createIntent puts three extras on the launch intent, and onCreate reads them
 * into the lateinit fields. The accept button becomes enabled only after the end of the document
 * has been shown. Accepting saves an Acceptance for the feature, logs the choice, answers the
 * module's pending callback with success and finishes. Going back answers that same callback with
 * a failure instead.
 */
package com.se.module.setermsofuse.activities

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.termsofuse.Acceptance
import app.termsofuse.TermsOfUseFacade
import app.termsofuse.TermsOfUseModule
import com.se.eeo.R
import databinding.TermsAcceptBinding
import storage.TermsStorage
import app.termsofuse.FeatureKeys
import com.se.module.exception.SEModuleException
import com.se.module.setermsofuse.exceptions.SETermsOfUseInternalError
import com.se.module.setermsofuse.helpers.AnalyticsHelper
import java.io.File
import java.util.Date

class SETermsOfUseFeatureAcceptanceActivity : SETermsOfUseBaseActivity() {

    private lateinit var binding: TermsAcceptBinding
    /**
     * Set only in onCreate from the intent extras; onAcceptClicked reads all three, so it depends
     * on onCreate having run first.
     */
    lateinit var featureName: String
    lateinit var filePath: String
    lateinit var key: String

    override val webView: WebView
        get() = binding.termsWebView

    companion object {
        private val FEATURE_NAME = "featureName"
        private val FILE_PATH = "filePath"
        private val KEY = "key"

        /**
         * The extra keys used here must match the ones onCreate reads, or onCreate throws for a
         * missing extra.
         */
        fun createIntent(context: Context, featureName: String, filePath: String, key: String): Intent {
            val intent = Intent(context,SETermsOfUseFeatureAcceptanceActivity::class.java)
            intent.putExtra(FEATURE_NAME, featureName)
            intent.putExtra(FILE_PATH, filePath)
            intent.putExtra(KEY, key)

            // If we use the application context to start the activity,
            // then we'll need to start the activity on a new task
            if (context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TermsAcceptBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Each extra is required: if it is absent, onCreate throws SETermsOfUseInternalError
        // before anything is loaded or logged.
        featureName = intent.getStringExtra(FEATURE_NAME)
            ?: throw SETermsOfUseInternalError("[SETOUFeatureAcceptanceActivity] Missing FEATURE_NAME extra")
        filePath = intent.getStringExtra(FILE_PATH)
            ?: throw SETermsOfUseInternalError("[SETOUFeatureAcceptanceActivity] Missing FILE_PATH extra")
        key = intent.getStringExtra(KEY)
            ?: throw SETermsOfUseInternalError("[SETOUFeatureAcceptanceActivity] Missing KEY extra")
        webView.loadUrl("file:///android_asset/$filePath")
        bindAcceptButton()

        // These listeners only ever enable the button, once the page can no longer scroll down.
        // Scrolling back up does not disable it.
        webView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (!webView.canScrollVertically(1)) {
                // Means the user reached the bottom of the terms of use
                binding.acceptButton.isEnabled = true
            }
        })
        // A document that fits the screen never scrolls: its end is shown once it has loaded.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress 100 means the page has finished loading, so its height is known and
                // canScrollVertically(1) is meaningful.
                if (newProgress == 100 && !view.canScrollVertically(1)) {
                    binding.acceptButton.isEnabled = true
                }
            }
        }

        // A null result at any step of this chain passes null on, and applyTermsText then keeps
        // the default texts.
        val featureKeys = TermsOfUseFacade.getTerms(featureName)?.content?.featureKeys
        applyTermsText(featureKeys)

        AnalyticsHelper.logScreen(this, AnalyticsHelper.ScreenName.Content, featureName)
    }

    fun bindAcceptButton() {
        binding.acceptButton.setOnClickListener { view: View ->
            onAcceptClicked(view)
        }
    }

    /**
     * Live JSON texts win only when non-empty. An empty title falls back to the string resource,
     * and an empty or null button text leaves the label set by the layout.
     */
    fun applyTermsText(featureKeys: FeatureKeys?) {
        val titleFromLiveJson = featureKeys?.setermsofuseFeatTitleTou
        val titleText: String = titleFromLiveJson
            ?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.setermsofuse_title_tou)
        setTitle(titleText)

        val buttonText = featureKeys?.setermsofuseFeatButtonAccept
        if (!buttonText.isNullOrEmpty()) {
            binding.acceptButton.text = buttonText
        }
    }

    fun onAcceptClicked(view: View?) {
        // file.name keeps only the last path segment, so "terms/feature.html" gives
        // "feature.html", while filePath keeps the full relative path. Date().time is milliseconds
        // since the epoch.
        val file = File(filePath)
        val acceptance = Acceptance(
            Date().time,
            file.name,
            filePath,
            key,
            null
        )

        TermsStorage.saveAcceptance(
            featureName,
            acceptance
        )

        AnalyticsHelper.logFeatureChoice(featureName)

        // Proceed with the normal flow
        TermsOfUseModule.getInstance()?.seTermsService?.callback?.let { it(Result.success(Unit)) }
        finish()
    }

    override fun onBackPressed() {
        // Leaving without accepting answers the waiting call.
        TermsOfUseModule.getInstance()?.seTermsService?.callback
            ?.invoke(Result.failure(SEModuleException("Terms_not_accepted", "setermsofuse", null)))
        super.onBackPressed()
    }
}
