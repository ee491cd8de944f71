/*
 * Final screen once the app is retired. It builds its title, message and Discover button from the
 * configured keys or the string defaults, and records the screen and the tap in analytics. It
 * hands the store link from the launching intent to StoreHelper. getIntent sets the one extra that
 * onCreate reads, and no back callback is registered, so back keeps the platform default.
 */
package com.se.module.semaintenanceinformation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.store.StoreHelper
import com.se.eeo.R
import com.se.module.semaintenanceinformation.helpers.AnalyticsHelper

/**
 * Tells that the app has stopped; Discover opens the new app's store page.
 */
class EffectiveDecommissionActivity : MaintenanceScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent extra becomes an empty link rather than null, so openStore always gets a
        // String.
        val storeLink = intent.getStringExtra(STORE_LINK).orEmpty()
        AnalyticsHelper.trackScreen(this, AnalyticsHelper.ScreenName.ForceDecommission)
        showTexts(
            text(keys?.effectiveDecommissionTitle, R.string.semaintenanceinformation_effective_decommission_title),
            text(keys?.effectiveDecommissionMessage, R.string.semaintenanceinformation_effective_decommission_message)
        )
        showButton(R.id.semaintenanceinformation_primary, text(keys?.effectiveDecommissionDiscover, R.string.semaintenanceinformation_effective_decommission_discover)) {
            // true marks the forced decommission; PlannedDecommissionActivity sends false for the
            // planned one.
            AnalyticsHelper.trackDecommission(true)
            // The screen is not finished here, so the user comes back to it from the store.
            StoreHelper.openStore(this, storeLink)
        }
    }

    companion object {
        private const val STORE_LINK = "storeLink"

        fun getIntent(activity: Activity, newAppStoreLink: String): Intent =
            Intent(activity, EffectiveDecommissionActivity::class.java).putExtra(STORE_LINK, newAppStoreLink)
    }
}
