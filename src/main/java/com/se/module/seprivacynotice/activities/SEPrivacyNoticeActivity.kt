/*
 * Shows a document bundled in the app's assets in a WebView under a toolbar, and lets the user
 * share it. onCreate reads the "title" and "path" extras. It falls back to a string resource when
 * the title is null or empty, and loads the path from the asset folder. The same stored path goes
 * to the share helper when the share menu item is picked. onDestroy detaches and destroys the
 * WebView before the superclass teardown runs.
 */
package com.se.module.seprivacynotice.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.se.eeo.R
import privacynoticebinding.PrivacyNoticeBinding
import app.share.ShareHelper

class SEPrivacyNoticeActivity : AppCompatActivity() {

    private lateinit var binding: PrivacyNoticeBinding
    private var assetPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PrivacyNoticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Plain let is used instead of ?.let, so a missing extra also reaches the fallback branch
        // through isNullOrEmpty.
        val title = intent.getStringExtra("title").let {
            if (it.isNullOrEmpty()) {
                resources.getString(R.string.seprivacynotice_title)
            } else {
                it
            }
        }

        // The path is kept in a field because the share menu item needs it long after onCreate has
        // returned.
        assetPath = intent.getStringExtra("path")
        this.title = title
        assetPath?.let {
            if (it.isNotEmpty()) {
                binding.webView.loadUrl("file:///android_asset/$it")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.seprivacynotice_main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The WebView is taken out of its parent before destroy() is called, so it is no longer
     * attached to the view tree when it is torn down.
     */
    override fun onDestroy() {
        (binding.webView.parent as ViewGroup).removeAllViews()
        binding.webView.removeAllViews()
        binding.webView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.shareButton -> {
                assetPath?.let {
                    if (it.isNotEmpty()) {
                        ShareHelper.share(it, Intent.ACTION_SEND, this)
                    }
                }
            }
        }
        // The share branch does not return true, so it falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }
}
