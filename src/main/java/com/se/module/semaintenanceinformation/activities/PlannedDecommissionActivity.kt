/*
 * Advance warning that the app will stop. The optional store link from getIntent decides both the
 * message and whether Discover is shown. Keep using is always shown and is the only path that sets
 * RESULT_OK and finishes. Discover opens the store but leaves the screen open. No back callback is
 * registered, so back finishes the screen with the platform default and without RESULT_OK.
 */
package com.se.module.semaintenanceinformation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.store.StoreHelper
import com.se.eeo.R
import com.se.module.semaintenanceinformation.helpers.AnalyticsHelper

/**
 * Tells that the app will stop. With the new app's store link it names the new app and offers to
 * discover it; Keep using closes with RESULT_OK.
 */
class PlannedDecommissionActivity : MaintenanceScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the caller passed no link; unlike EffectiveDecommissionActivity it is not
        // turned into an empty string, because null selects the generic variant. An empty string
        // still counts as a link.
        val storeLink = intent.getStringExtra(STORE_LINK)
        AnalyticsHelper.trackScreen(this, AnalyticsHelper.ScreenName.Decommission)
        showTexts(
            text(keys?.plannedDecommissionTitle, R.string.semaintenanceinformation_planned_decommission_title),
            if (storeLink != null) {
                text(keys?.plannedDecommissionMessageNewApp, R.string.semaintenanceinformation_planned_decommission_message_new_app)
            } else {
                text(keys?.plannedDecommissionMessageGeneric, R.string.semaintenanceinformation_planned_decommission_message_generic)
            }
        )
        if (storeLink != null) {
            showButton(R.id.semaintenanceinformation_primary, text(keys?.plannedDecommissionDiscover, R.string.semaintenanceinformation_planned_decommission_discover)) {
                // false marks the planned decommission, as opposed to the forced one.
                AnalyticsHelper.trackDecommission(false)
                StoreHelper.openStore(this, storeLink)
            }
        }
        // Shown in every case, so the user can always continue with the current app.
        showButton(R.id.semaintenanceinformation_secondary, text(keys?.plannedDecommissionKeepUsing, R.string.semaintenanceinformation_planned_decommission_keep_using)) {
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val STORE_LINK = "storeLink"

        /**
         * A null link is stored as a null extra, which getStringExtra reads back as null.
         */
        fun getIntent(activity: Activity, storeLink: String?): Intent =
            Intent(activity, PlannedDecommissionActivity::class.java).putExtra(STORE_LINK, storeLink)
    }
}
