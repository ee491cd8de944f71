package com.se.module.setermsofuse.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.se.eeo.R
import databinding.TermsRawBinding
import termshelpers.TermsStringHelper
import com.se.module.setermsofuse.helpers.AnalyticsHelper

class SETermsOfUseRawDisplayActivity : SETermsOfUseBaseActivity() {

    private lateinit var binding: TermsRawBinding

    override val webView: WebView
        get() = binding.termsWebView

    companion object {
        private val FILE_PATH = "filePath"

        fun createIntent(context: Context, filePath: String): Intent =
            Intent(context, SETermsOfUseRawDisplayActivity::class.java).apply {
                putExtra(FILE_PATH, filePath)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TermsRawBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val filePath = intent.getStringExtra(FILE_PATH)
        webView.loadUrl("file:///android_asset/$filePath")
        setTitle(TermsStringHelper.resolve(this@SETermsOfUseRawDisplayActivity, R.string.setermsofuse_title_tou))
        // A null feature name makes the logged title "SETermsOfUse General Content".
        AnalyticsHelper.logScreen(this, AnalyticsHelper.ScreenName.Content, null)
    }
}
