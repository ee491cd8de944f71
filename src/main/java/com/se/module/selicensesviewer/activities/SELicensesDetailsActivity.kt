/*
 * Shows the details of one third party, passed in the launching intent as a ThirdParty parcel
 * under a private key that only createIntent writes. onCreate titles the toolbar with the party's
 * name, logs it, and fills the list with its licenses through LicenseListAdapter. The project URL
 * is shown and clickable only when it is non-empty and KnownLicensesHelper accepts every license.
 * Otherwise the URL view is hidden. The home button goes back, and onResume closes the screen
 * whenever LicensesViewerModule.getInstance() returns null.
 */
package com.se.module.selicensesviewer.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.licenses.facade.LicensesViewerModule
import app.licenses.ui.LicenseListAdapter
import app.logging.Logger
import com.se.module.selicensesviewer.helpers.KnownLicensesHelper
import com.se.module.selicensesviewer.models.ThirdParty
import databinding.SelicensesDetailsBinding

class SELicensesDetailsActivity : AppCompatActivity() {

    private lateinit var binding: SelicensesDetailsBinding

    companion object {
        private const val LICENSE_CONTENT = "LICENSE_CONTENT"

        fun createIntent(activity: Activity, thirdParty: ThirdParty): Intent {
            return Intent(activity, SELicensesDetailsActivity::class.java).apply {
                putExtra(LICENSE_CONTENT, thirdParty)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SelicensesDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        // Null when the extra is absent: the title is then cleared and the run block below is
        // skipped, so the list keeps no adapter.
        val thirdParty = intent.getParcelableExtra<ThirdParty>(LICENSE_CONTENT)
        supportActionBar?.title = thirdParty?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Logger.log("selicensesviewer", thirdParty.toString(), LicensesViewerModule.getInstance())


        thirdParty?.run {
            // Inside run, url and licenses are the ThirdParty's own fields. One license with
            // neither a known match nor its own text is enough to hide the link.
            if (!url.isNullOrEmpty() && KnownLicensesHelper.areAllLicensesKnown(licenses)) {
                binding.urlText.text = url
                binding.urlText.setOnClickListener(fun(it: View) {
                    openLicenseUrl(this, this@SELicensesDetailsActivity, it)
                })
            } else {
                binding.urlText.visibility = View.GONE
            }

            binding.licensesList.adapter = LicenseListAdapter(this@SELicensesDetailsActivity, this)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        if (item.itemId == android.R.id.home) {
            handled = true
            // Home acts as back navigation and is reported as handled, so it never reaches the
            // default handling.
            super.onBackPressed()
        }

        return handled || super.onOptionsItemSelected(item)
    }


    private fun openLicenseUrl(thirdParty: ThirdParty, context: Activity, view: View) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(thirdParty.url)))
    }


    override fun onResume() {
        super.onResume()
        if (LicensesViewerModule.getInstance() == null)
            finish() // Close when the licenses viewer service is not available.
    }
}
