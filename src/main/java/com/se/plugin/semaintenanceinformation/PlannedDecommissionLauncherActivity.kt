/*
 * Shows the planned-decommission screen from a short-lived activity and reports back through a
 * parcelled ResultReceiver. createIntent stores the optional new-app link and the receiver.
 * onCreate passes them with the registered launcher to MaintenanceFacade.showPlannedDecommission.
 * handleActivityResult reports and finishes.
 */
package com.se.plugin.semaintenanceinformation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.maintenance.MaintenanceFacade

class PlannedDecommissionLauncherActivity : AppCompatActivity() {
    companion object {
        /**
         * The link is put only when it is non-null. Otherwise getStringExtra in onCreate returns
         * null, and that null goes to the facade.
         */
        fun createIntent(activity: Activity, appLink: String?, callback: (Bundle) -> Unit): Intent {
            return Intent(activity, PlannedDecommissionLauncherActivity::class.java).apply {
                if (appLink != null) {
                    putExtra("androidStoreNewAppLink", appLink)
                }
                // Reuses ForceUpdateResultReceiver, so the callback always gets a non-null bundle.
                putExtra("resultReceiver", ForceUpdateResultReceiver {
                    callback(it)
                })
            }
        }
    }

    private var resultReceiver: ResultReceiver? = null

    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleActivityResult(it)
    }

    private fun handleActivityResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == RESULT_OK) {
            // Success sends an empty bundle. The caller tells success from failure only by whether
            // "error" is present.
            sendResult()
        } else {
            sendError("Error: finished activity with a non-OK result")
        }
        finish()
    }

    // Errors are reported with RESULT_OK as well; the caller reads the "error" key.
    private fun sendError(e: String) {
        resultReceiver?.send(RESULT_OK, Bundle().apply {
            putString("error", e)
        })
    }

    fun sendResult() {
        resultReceiver?.send(RESULT_OK, Bundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val androidStoreNewAppLink = intent.getStringExtra("androidStoreNewAppLink")
        resultReceiver = intent.getParcelableExtra("resultReceiver")
        // This never finishes on its own. The activity closes only once the launcher returns a
        // result. A recreated activity waits for the screen it already opened.
        if (savedInstanceState == null) MaintenanceFacade.showPlannedDecommission(this, androidStoreNewAppLink, activityLauncher)
    }
}
