/*
 * Lists every third party returned by LicensesViewerApi.getThirdPartyLicenses() through a
 * ThirdPartyListAdapter, under a toolbar titled from a string resource. The toolbar home button
 * goes back, and onResume closes the screen whenever LicensesViewerModule.getInstance() returns
 * null.
 */
package com.se.module.selicensesviewer.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.licenses.facade.LicensesViewerApi
import app.licenses.facade.LicensesViewerModule
import app.licenses.ui.ThirdPartyListAdapter
import com.se.eeo.R
import databinding.SelicensesListBinding

class SELicensesListActivity : AppCompatActivity() {

    private lateinit var binding: SelicensesListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SelicensesListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.selicensesviewer_open_source_licenses)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A null result becomes an empty list instead of failing. The data is read only here, so
        // returning to the screen does not reload it.
        val data = LicensesViewerApi.getThirdPartyLicenses() ?: emptyList()
        binding.thirdPartiesList.adapter = ThirdPartyListAdapter(this, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        if (item.itemId == android.R.id.home) {
            handled = true
            super.onBackPressed()
        }

        return handled || super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        if (LicensesViewerModule.getInstance() == null)
            finish() // Close when the licenses viewer service is not available.
    }
}
