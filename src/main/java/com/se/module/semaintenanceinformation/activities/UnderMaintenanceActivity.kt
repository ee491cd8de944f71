/*
 * Maintenance notice whose exits are set by two flags from getIntent. withRetry shows Proceed,
 * which closes with didProceed true. withBack lets back close with didProceed false. With neither
 * flag the screen offers no way out. Both exits go through close, so the caller always gets
 * RESULT_OK and must read DID_PROCEED to tell them apart.
 */
package com.se.module.semaintenanceinformation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.se.eeo.R
import com.se.module.semaintenanceinformation.helpers.AnalyticsHelper

/**
 * Tells that the service is under maintenance. Proceed (only when retry is allowed) and back (only
 * when enabled) close with RESULT_OK and whether the user proceeded.
 */
class UnderMaintenanceActivity : MaintenanceScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val withBack = intent.getBooleanExtra(WITH_BACK, false)
        val withRetry = intent.getBooleanExtra(WITH_RETRY, false)
        // Retry allowed is tracked as Maintenance; no retry is tracked as FullMaintenance.
        AnalyticsHelper.trackScreen(this, if (withRetry) AnalyticsHelper.ScreenName.Maintenance else AnalyticsHelper.ScreenName.FullMaintenance)
        showTexts(
            text(keys?.underMaintenanceTitle, R.string.semaintenanceinformation_under_maintenance_title),
            text(keys?.underMaintenanceMessage, R.string.semaintenanceinformation_under_maintenance_message)
        )
        if (withRetry) {
            showButton(R.id.semaintenanceinformation_primary, text(keys?.underMaintenanceProceed, R.string.semaintenanceinformation_under_maintenance_proceed)) {
                AnalyticsHelper.trackMaintenanceProceed()
                close(true)
            }
        }
        // The inner braces build the lambda; when withBack is false, null makes back do nothing.
        handleBack(if (withBack) { { close(false) } } else null)
    }

    private fun close(didProceed: Boolean) {
        // Both exits report RESULT_OK; only this boolean extra tells proceeding from going back.
        setResult(RESULT_OK, Intent().putExtra(DID_PROCEED, didProceed))
        finish()
    }

    companion object {
        private const val WITH_BACK = "withBack"
        private const val WITH_RETRY = "withRetry"
        /**
         * Public so that the launching activity can read the result extra.
         */
        const val DID_PROCEED = "didProceed"

        fun getIntent(activity: Activity, withBack: Boolean, withRetry: Boolean): Intent =
            Intent(activity, UnderMaintenanceActivity::class.java)
                .putExtra(WITH_BACK, withBack)
                .putExtra(WITH_RETRY, withRetry)
    }
}
