/*
 * Shows terms of use that were already accepted, along with the date of acceptance. createIntent
 * stores the path, key, acceptance date, version and feature name in extras, and onCreate reads
 * the path and date back. It sets a resolved title and loads the path from assets into the WebView
 * that the base class reaches through the webView override. It then shows the date in the device's
 * long date format and logs an analytics screen tagged with the feature name.
 */
package com.se.module.setermsofuse.activities

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.se.module.setermsofuse.helpers.AnalyticsHelper
import termsbinding.TermsOfUseConsultationBinding
import termshelpers.TermsStringHelper
import com.se.eeo.R
import java.text.DateFormat
import java.util.Date

class SETermsOfUseConsultationActivity : SETermsOfUseBaseActivity() {

    companion object {
        fun createIntent(
            context: Context,
            filePath: String,
            key: String,
            acceptanceDate: Long,
            version: String?,
            featureName: String
        ): Intent {
            val intent = Intent(context, SETermsOfUseConsultationActivity::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("key", key)
            intent.putExtra("acceptanceDate", acceptanceDate)
            intent.putExtra("version", version)
            intent.putExtra("featureName", featureName)

            // Start activity context outside an activity
            if (context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

    private lateinit var binding: TermsOfUseConsultationBinding
    private var filePath: String? = null
    private lateinit var acceptanceDate: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TermsOfUseConsultationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.filePath = intent.getStringExtra("filePath")

        // A missing extra defaults to 0, which becomes Date(0), the epoch.
        val acceptanceDateAsLong = intent.getLongExtra("acceptanceDate", 0)
        this.acceptanceDate = Date(acceptanceDateAsLong)

        this.title = TermsStringHelper.resolve(this, R.string.setermsofuse_title_tou)
        // webView resolves to the binding's WebView, so this call must come after the binding is
        // inflated above.
        webView.loadUrl("file:///android_asset/$filePath")
        showAcceptanceDate()

        val featureName = intent.getStringExtra("featureName")
        AnalyticsHelper.logScreen(this, AnalyticsHelper.ScreenName.AcceptedContent, featureName)
    }

    fun showAcceptanceDate() {
        // The long date format follows the device locale and settings of the application context.
        val format: DateFormat = android.text.format.DateFormat.getLongDateFormat(applicationContext)
        val dateString = format.format(acceptanceDate)
        this.binding.dateText.text = String.format("%s", dateString)
    }

    /**
     * Gives the base class access to this layout's WebView. It is only usable once binding has
     * been assigned in onCreate.
     */
    override val webView: WebView
        get() = binding.termsWebView
}
