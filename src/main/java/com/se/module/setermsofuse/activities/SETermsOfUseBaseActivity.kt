/*
 * Shares a WebView contract between the terms screens and turns the toolbar's up item into a back
 * press.
 */
package com.se.module.setermsofuse.activities

import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens that show a terms of use document in a WebView under a toolbar whose up
 * arrow goes back.
 */
abstract class SETermsOfUseBaseActivity : AppCompatActivity() {

    /**
     * Each subclass supplies the WebView from its own layout.
     */
    abstract val webView: WebView

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through back handling, so it behaves like the back button, including any
            // registered callbacks.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
