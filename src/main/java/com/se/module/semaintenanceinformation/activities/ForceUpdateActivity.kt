/*
 * Update prompt in two modes, chosen by the backEnabled flag of getIntent: optional, where back
 * closes the screen, and forced, where back does nothing. The mode picks the analytics screen name
 * and the flag sent with Update now. Update now opens the store link from the module's config,
 * then always sets RESULT_OK and finishes, even when no link is configured.
 */
package com.se.module.semaintenanceinformation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.maintenance.SeMaintenanceModule
import app.store.StoreHelper
import com.se.eeo.R
import com.se.module.semaintenanceinformation.helpers.AnalyticsHelper

/**
 * Asks for the update to the current version. Update now opens the app's store page and closes
 * with RESULT_OK; back closes the screen only when it is enabled.
 */
class ForceUpdateActivity : MaintenanceScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, so an intent without the extra opens the forced mode.
        val backEnabled = intent.getBooleanExtra(BACK_ENABLED, false)
        AnalyticsHelper.trackScreen(this, if (backEnabled) AnalyticsHelper.ScreenName.Update else AnalyticsHelper.ScreenName.ForceUpdate)
        showTexts(
            text(keys?.updateAvailable, R.string.semaintenanceinformation_update_available),
            text(keys?.forceUpdateMessage, R.string.semaintenanceinformation_force_update_message),
            text(keys?.gettingBetter, R.string.semaintenanceinformation_getting_better)
        )
        showButton(R.id.semaintenanceinformation_primary, text(keys?.updateNow, R.string.semaintenanceinformation_update_now)) {
            // true when the update is forced, the inverse of backEnabled.
            AnalyticsHelper.trackUpdateNow(!backEnabled)
            // A null module, config or link skips the store without any message.
            SeMaintenanceModule.instance?.config?.currentAppStoreLink?.let { StoreHelper.openStore(this, it) }
            setResult(RESULT_OK)
            finish()
        }
        // With null the callback still takes the back press, so the forced screen cannot be
        // dismissed with back.
        handleBack(if (backEnabled) ::finish else null)
    }

    companion object {
        private const val BACK_ENABLED = "backEnabled"

        fun getIntent(activity: Activity, backEnabled: Boolean): Intent =
            Intent(activity, ForceUpdateActivity::class.java).putExtra(BACK_ENABLED, backEnabled)
    }
}
